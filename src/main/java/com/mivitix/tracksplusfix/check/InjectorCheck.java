/*
 * Checks a compiled mixin class, read as an ASM tree, against each class named in its @Mixin
 * annotation, resolving those names through the supplied function. Per target, @Shadow fields are
 * matched first, then each mixin method's annotations are dispatched by descriptor to the shadow,
 * @Inject, @WrapOperation or @WrapMethod checks. Those checks share helpers that resolve method
 * references, count matching call instructions, compare static modifiers and compare parameter
 * prefixes. The class holds only constants; all findings go into two lists passed down through
 * every call and returned as a Result.
 */
package com.mivitix.tracksplusfix.check;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Verifies the shadows and the @Inject, @WrapOperation and @WrapMethod handlers of a mixin against its
 * target classes: that the fields, methods and instructions can be found, and that the handler parameters
 * match what the target exposes there.
 */
public final class InjectorCheck {

    /**
     * Descriptors are in JVM form "L...;" because AnnotationNode.desc is compared against them
     * directly.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String WRAP_OPERATION =
            "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;";
    private static final String WRAP_METHOD =
            "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;";
    private static final String OPERATION =
            "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";
    private static final String CALLBACK_INFO =
            "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;";
    private static final String CALLBACK_INFO_RETURNABLE =
            "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;";
    /**
     * These prefixes are only used in checkMethod's default branch, to spot injectors that have no
     * dedicated check.
     */
    private static final String ANNOTATION_PACKAGE_MIXIN = "Lorg/spongepowered/asm/mixin/";
    private static final String ANNOTATION_PACKAGE_EXTRAS = "Lcom/llamalad7/mixinextras/";

    private InjectorCheck() { }

    public record Result(List<String> errors, List<String> unverified) {
        public boolean ok() {
            return errors.isEmpty() && unverified.isEmpty();
        }
    }

    /**
     * @param classes resolves an internal name to its ClassNode, or null when it cannot be found
     */
    public static Result check(ClassNode mixin, Function<String, ClassNode> classes) {
        List<String> errors = new ArrayList<>();
        List<String> unverified = new ArrayList<>();

        // A missing @Mixin ends the check at once, since without it there are no targets to
        // compare against.
        AnnotationNode mixinAnnotation = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
        if (mixinAnnotation == null) {
            errors.add("no @Mixin annotation");
            return new Result(errors, unverified);
        }
        List<String> targetNames = new ArrayList<>();
        // ASM stores a class literal as a Type and an array attribute as a List; list() also wraps
        // a single value, and an absent attribute yields no targets.
        for (Object target : list(value(mixinAnnotation, "value"))) {
            targetNames.add(((Type) target).getInternalName());
        }
        // String targets use dotted names and are turned into internal names, so "a.b.C" becomes
        // "a/b/C".
        for (Object target : list(value(mixinAnnotation, "targets"))) {
            targetNames.add(((String) target).replace('.', '/'));
        }

        // A target that cannot be resolved adds an error but does not stop the others; every mixin
        // method is checked once per target, so a mismatch can be reported once for each target.
        for (String name : targetNames) {
            ClassNode target = classes.apply(name);
            if (target == null) {
                errors.add("target class " + name + " not found");
                continue;
            }
            checkFields(mixin, target, errors);
            for (MethodNode method : mixin.methods) {
                checkMethod(method, target, errors, unverified);
            }
        }
        return new Result(errors, unverified);
    }

    private static void checkFields(ClassNode mixin, ClassNode target, List<String> errors) {
        for (FieldNode field : mixin.fields) {
            if (annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW) == null) {
                continue;
            }
            // Name and descriptor must both match, so a field with the right name but another type
            // counts as missing.
            boolean present = target.fields.stream()
                    .anyMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc));
            if (!present) {
                errors.add("shadow field " + field.name + " " + field.desc
                        + " not found in " + target.name);
            }
        }
    }

    private static void checkMethod(MethodNode method, ClassNode target,
                                    List<String> errors, List<String> unverified) {
        String location = method.name + method.desc;
        // Both visible and invisible annotations are walked, and each annotation on a method is
        // handled on its own, so one method can produce several findings.
        for (AnnotationNode annotation : annotations(method)) {
            switch (annotation.desc) {
                case SHADOW -> {
                    // A shadow method needs an exact name and descriptor match in the target;
                    // inherited methods are not searched.
                    boolean present = target.methods.stream()
                            .anyMatch(m -> m.name.equals(method.name) && m.desc.equals(method.desc));
                    if (!present) {
                        errors.add(location + ": shadow method not found in " + target.name);
                    }
                }
                case INJECT -> checkInject(method, annotation, target, errors, unverified);
                case WRAP_OPERATION -> checkWrapOperation(method, annotation, target, errors, unverified);
                case WRAP_METHOD -> checkWrapMethod(method, annotation, target, errors);
                default -> {
                    // Unhandled annotations from the injection package or from mixinextras outside
                    // its sugar package go to unverified; anything else, for example
                    // "Lorg/spongepowered/asm/mixin/Unique;", is ignored.
                    if ((annotation.desc.startsWith(ANNOTATION_PACKAGE_MIXIN + "injection/")
                            || annotation.desc.startsWith(ANNOTATION_PACKAGE_EXTRAS))
                            && !annotation.desc.startsWith(ANNOTATION_PACKAGE_EXTRAS + "sugar/")) {
                        unverified.add(location + ": injector " + annotation.desc + " is not covered by the check");
                    }
                }
            }
        }
    }

    private static void checkInject(MethodNode method, AnnotationNode inject, ClassNode target,
                                    List<String> errors, List<String> unverified) {
        String location = method.name + method.desc;
        Type methodType = Type.getMethodType(method.desc);
        // The void return rule depends only on the handler, so it is checked once rather than once
        // per target method.
        if (methodType.getReturnType().getSort() != Type.VOID) {
            errors.add(location + ": @Inject handler must return void");
        }
        for (MethodNode targetMethod : targetMethods(inject, target, location, errors)) {
            checkStatic(method, targetMethod, location, errors);
            Type targetType = Type.getMethodType(targetMethod.desc);
            // The expected callback type follows the target's return: void gives CallbackInfo,
            // anything else CallbackInfoReturnable.
            String callback = targetType.getReturnType().getSort() == Type.VOID
                    ? CALLBACK_INFO : CALLBACK_INFO_RETURNABLE;
            Type[] targetArgs = targetType.getArgumentTypes();
            Type[] injected = methodType.getArgumentTypes();
            // Two shapes pass: the callback as first parameter, or the target's parameters in
            // order followed by the callback; extra trailing parameters are allowed in both. For a
            // target (IZ)I, either (CallbackInfoReturnable) or (I, Z, CallbackInfoReturnable)
            // passes.
            boolean onlyCallback = injected.length >= 1 && injected[0].getDescriptor().equals(callback);
            boolean targetParameters = injected.length >= targetArgs.length + 1
                    && startsWith(injected, targetArgs)
                    && injected[targetArgs.length].getDescriptor().equals(callback);
            if (!onlyCallback && !targetParameters) {
                errors.add(location + ": expected (" + join(targetArgs) + callback + ")V for "
                        + targetMethod.name + targetMethod.desc);
            }
            // INVOKE points are checked for presence only; HEAD, RETURN and TAIL need no lookup;
            // any other kind, including an @At with no value (reported as "null"), goes to
            // unverified.
            for (AnnotationNode at : ats(inject)) {
                String where = (String) value(at, "value");
                if ("INVOKE".equals(where)) {
                    countInvokes(at, targetMethod, location, errors);
                } else if (!"HEAD".equals(where) && !"RETURN".equals(where) && !"TAIL".equals(where)) {
                    unverified.add(location + ": @At(\"" + where + "\") is not covered by the check");
                }
            }
        }
    }

    private static void checkWrapOperation(MethodNode method, AnnotationNode wrapOperation,
                                           ClassNode target, List<String> errors, List<String> unverified) {
        String location = method.name + method.desc;
        Type methodType = Type.getMethodType(method.desc);
        for (MethodNode targetMethod : targetMethods(wrapOperation, target, location, errors)) {
            checkStatic(method, targetMethod, location, errors);
            for (AnnotationNode at : ats(wrapOperation)) {
                String where = (String) value(at, "value");
                if (!"INVOKE".equals(where)) {
                    unverified.add(location + ": @WrapOperation at \"" + where + "\" is not covered by the check");
                    continue;
                }
                // Every counted call matches the same owner, name and descriptor string, so the
                // first match gives the types for all of them.
                MethodInsnNode call = countInvokes(at, targetMethod, location, errors);
                if (call == null) {
                    continue;
                }
                Type callType = Type.getMethodType(call.desc);
                // the wrapped call's operands: static calls have no receiver, everything else
                // takes the owner as the first parameter
                List<Type> expected = new ArrayList<>();
                // For INVOKEVIRTUAL java/util/List.get(I)Ljava/lang/Object; the expected
                // parameters are (Ljava/util/List; I Operation), and the handler must return
                // Ljava/lang/Object;.
                if (call.getOpcode() != Opcodes.INVOKESTATIC) {
                    expected.add(Type.getObjectType(call.owner));
                }
                expected.addAll(List.of(callType.getArgumentTypes()));
                expected.add(Type.getType(OPERATION));
                if (!methodType.getReturnType().equals(callType.getReturnType())) {
                    errors.add(location + ": handler returns " + methodType.getReturnType()
                            + ", the wrapped call returns " + callType.getReturnType());
                }
                // Only a prefix is compared, so parameters after the Operation are accepted.
                if (!startsWith(methodType.getArgumentTypes(),
                        expected.toArray(new Type[0]))) {
                    errors.add(location + ": expected parameters (" + join(expected.toArray(new Type[0]))
                            + ") for " + call.name + call.desc);
                }
            }
        }
    }

    // the handler takes the target method's parameters followed by the Operation
    private static void checkWrapMethod(MethodNode method, AnnotationNode wrapMethod,
                                        ClassNode target, List<String> errors) {
        String location = method.name + method.desc;
        Type methodType = Type.getMethodType(method.desc);
        for (MethodNode targetMethod : targetMethods(wrapMethod, target, location, errors)) {
            checkStatic(method, targetMethod, location, errors);
            Type targetType = Type.getMethodType(targetMethod.desc);
            List<Type> expected = new ArrayList<>(List.of(targetType.getArgumentTypes()));
            expected.add(Type.getType(OPERATION));
            // The handler's return type must equal the target's exactly; no widening or boxing is
            // accepted.
            if (!methodType.getReturnType().equals(targetType.getReturnType())) {
                errors.add(location + ": handler returns " + methodType.getReturnType()
                        + ", " + targetMethod.name + " returns " + targetType.getReturnType());
            }
            if (!startsWith(methodType.getArgumentTypes(),
                    expected.toArray(new Type[0]))) {
                errors.add(location + ": expected parameters (" + join(expected.toArray(new Type[0]))
                        + ") for " + targetMethod.name + targetMethod.desc);
            }
        }
    }

    /**
     * A reference is either a bare name, which matches every overload, or a name with a
     * descriptor, which matches only that one. "tick" adds all tick methods, while "tick()V" adds
     * one. A reference matching nothing adds an error; a reference given twice adds its methods
     * twice.
     */
    private static List<MethodNode> targetMethods(AnnotationNode annotation, ClassNode target,
                                                  String location, List<String> errors) {
        List<MethodNode> result = new ArrayList<>();
        for (Object value : list(value(annotation, "method"))) {
            String reference = (String) value;
            int paren = reference.indexOf('(');
            String name = paren < 0 ? reference : reference.substring(0, paren);
            String desc = paren < 0 ? null : reference.substring(paren);
            int before = result.size();
            for (MethodNode candidate : target.methods) {
                if (candidate.name.equals(name) && (desc == null || candidate.desc.equals(desc))) {
                    result.add(candidate);
                }
            }
            if (result.size() == before) {
                errors.add(location + ": target method " + reference + " not found in " + target.name);
            }
        }
        return result;
    }

    private static MethodInsnNode countInvokes(AnnotationNode at, MethodNode targetMethod,
                                               String location, List<String> errors) {
        String target = (String) value(at, "target");
        Object ordinalValue = value(at, "ordinal");
        // An absent ordinal is -1 and means any occurrence will do; otherwise it is zero-based, so
        // ordinal 2 needs at least three matching calls.
        int ordinal = ordinalValue == null ? -1 : (Integer) ordinalValue;
        int count = 0;
        MethodInsnNode first = null;
        for (var instruction : targetMethod.instructions) {
            // The target string is compared literally with "L" + owner + ";" + name + desc, for
            // example "Ljava/util/List;get(I)Ljava/lang/Object;"; other spellings never match, and
            // a null target matches nothing and is reported.
            if (instruction instanceof MethodInsnNode call && target != null
                    && target.equals("L" + call.owner + ";" + call.name + call.desc)) {
                if (first == null) {
                    first = call;
                }
                count++;
            }
        }
        // && binds tighter than ||, so this reads: no match at all, or an ordinal was given and
        // lies past the last match.
        if (count == 0 || ordinal >= 0 && ordinal >= count) {
            errors.add(location + ": call " + target
                    + (ordinal >= 0 ? " ordinal " + ordinal : "") + " not found in "
                    + targetMethod.name + targetMethod.desc);
            return null;
        }
        return first;
    }

    private static void checkStatic(MethodNode method, MethodNode targetMethod,
                                    String location, List<String> errors) {
        // The handler must be static exactly when its target method is static; a mismatch either
        // way is reported.
        boolean injectorStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        boolean targetStatic = (targetMethod.access & Opcodes.ACC_STATIC) != 0;
        if (injectorStatic != targetStatic) {
            errors.add(location + ": handler is " + (injectorStatic ? "" : "not ") + "static, "
                    + targetMethod.name + " is " + (targetStatic ? "" : "not ") + "static");
        }
    }

    /**
     * ASM Type equality compares descriptors, so generic information plays no part in these
     * comparisons.
     */
    private static boolean startsWith(Type[] actual, Type[] prefix) {
        if (actual.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (!actual[i].equals(prefix[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Descriptors are concatenated without separators, the way a method descriptor lists its
     * parameters.
     */
    private static String join(Type[] types) {
        StringBuilder result = new StringBuilder();
        for (Type type : types) {
            result.append(type.getDescriptor());
        }
        return result.toString();
    }

    // visible and invisible annotations live in separate lists of the ASM tree API
    private static List<AnnotationNode> annotations(MethodNode method) {
        List<AnnotationNode> result = new ArrayList<>();
        if (method.visibleAnnotations != null) {
            result.addAll(method.visibleAnnotations);
        }
        if (method.invisibleAnnotations != null) {
            result.addAll(method.invisibleAnnotations);
        }
        return result;
    }

    private static List<AnnotationNode> ats(AnnotationNode injectorAnnotation) {
        List<AnnotationNode> result = new ArrayList<>();
        // The "at" attribute may hold a single @At or an array of them; list() handles both, and
        // an absent "at" yields none.
        for (Object at : list(value(injectorAnnotation, "at"))) {
            result.add((AnnotationNode) at);
        }
        return result;
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible,
                                             List<AnnotationNode> invisible, String desc) {
        // Visible annotations are searched before invisible ones and the first match wins; null
        // lists are treated as empty.
        for (List<AnnotationNode> list : List.<List<AnnotationNode>>of(visible == null ? List.of() : visible,
                invisible == null ? List.of() : invisible)) {
            for (AnnotationNode annotation : list) {
                if (annotation.desc.equals(desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation.values == null) {
            return null;
        }
        // ASM keeps annotation values as a flat list of alternating name and value; attributes
        // left at their default are not stored, so they come back null here.
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (name.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    private static List<?> list(Object value) {
        // A missing attribute becomes an empty list and a single value a one-element list, so
        // callers can always loop.
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return list;
        }
        return List.of(value);
    }
}
