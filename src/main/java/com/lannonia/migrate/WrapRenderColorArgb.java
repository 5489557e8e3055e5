/*
 * An OpenRewrite recipe that finds calls to a fixed set of render API methods and wraps each plain
 * int color argument in RenderColor.argb(...). The visitor resolves the declaring type of each
 * method invocation. It builds a key from that type, the method name and the argument count, and
 * looks the key up in the table to get the argument positions that carry a color. Each listed
 * argument whose type is primitive int is replaced through a shared JavaTemplate. Calls with
 * unresolved types or no table entry pass through unchanged.
 */
package com.lannonia.migrate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

public final class WrapRenderColorArgb extends Recipe {
    private static final long serialVersionUID = 1L;

    // Owner type, method name and argument count -> indices of the arguments that carry a color
    private static final Map<MethodKey, int[]> COLOR_ARGUMENTS = Map.ofEntries(
            entry("com.lannonia.api.EntityOutlineStyle", "color", 1, 0),
            entry("com.lannonia.api.GuiCanvas", "rect", 5, 4),
            entry("com.lannonia.api.GuiCanvas", "rectOutline", 5, 4),
            entry("com.lannonia.api.GuiCanvas", "text", 4, 3),
            entry("com.lannonia.api.GuiCanvas", "text", 5, 3),
            entry("com.lannonia.api.GuiCanvas", "centeredText", 4, 3),
            entry("com.lannonia.api.GuiCanvas", "centeredText", 5, 3),
            entry("com.lannonia.api.HudPlacementTheme", "backgroundColor", 1, 0),
            entry("com.lannonia.api.HudPlacementTheme", "borderColor", 1, 0),
            entry("com.lannonia.api.HudPlacementTheme", "buttonColor", 1, 0),
            entry("com.lannonia.api.HudPlacementTheme", "elementOutlineColor", 1, 0),
            entry("com.lannonia.api.gui.GuiAnimatedBorder", "color", 1, 0),
            entry("com.lannonia.api.gui.GuiAnimations", "shimmer", 5, 2, 3),
            entry("com.lannonia.api.gui.GuiComponent", "backgroundColor", 1, 0),
            entry("com.lannonia.api.gui.GuiComponent", "borderColor", 1, 0),
            entry("com.lannonia.api.gui.GuiComponent", "color", 1, 0),
            entry("com.lannonia.api.gui.GuiGlow", "color", 1, 0),
            entry("com.lannonia.api.gui.GuiGradient", "endColor", 1, 0),
            entry("com.lannonia.api.gui.GuiGradient", "startColor", 1, 0),
            entry("com.lannonia.api.gui.GuiGradient", "stop", 2, 1),
            entry("com.lannonia.api.gui.GuiKeyframeBuilder", "backgroundColor", 1, 0),
            entry("com.lannonia.api.gui.GuiKeyframeBuilder", "borderColor", 1, 0),
            entry("com.lannonia.api.gui.GuiKeyframeBuilder", "color", 1, 0),
            entry("com.lannonia.api.gui.GuiScrollIndicator", "thumbColor", 1, 0),
            entry("com.lannonia.api.gui.GuiScrollIndicator", "trackColor", 1, 0),
            entry("com.lannonia.api.gui.GuiShadow", "color", 1, 0),
            entry("com.lannonia.api.gui.MenuSeparatorComponent", "fadedLineColor", 1, 0),
            entry("com.lannonia.api.gui.MenuSeparatorComponent", "lineColor", 1, 0),
            entry("com.lannonia.api.gui.ScrollContainerComponent", "backgroundColor", 1, 0),
            entry("com.lannonia.api.gui.ScrollContainerComponent", "borderColor", 1, 0),
            entry("com.lannonia.api.gui.SliderComponent", "fillColor", 1, 0),
            entry("com.lannonia.api.gui.SliderComponent", "thumbColor", 1, 0),
            entry("com.lannonia.api.gui.SliderComponent", "trackColor", 1, 0),
            entry("com.lannonia.api.gui.ToggleSwitchComponent", "knobColor", 1, 0),
            entry("com.lannonia.api.gui.ToggleSwitchComponent", "trackOffColor", 1, 0),
            entry("com.lannonia.api.gui.ToggleSwitchComponent", "trackOnColor", 1, 0)
    );

    @Override
    public String getDisplayName() {
        return "Wrap removed RenderLib integer color overloads";
    }

    @Override
    public String getDescription() {
        return "Wraps color arguments in RenderColor.argb(...) before RenderLib 3.0 removes raw-int overloads.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // One template is built per visitor instance and reused for every replacement that visitor
        // makes.
        return new JavaIsoVisitor<>() {
            // The stub passed to dependsOn gives the parser a RenderColor type, so the generated
            // call is type-attributed even when the real class is not on the parse classpath. The
            // any(int) placeholder receives the original argument expression.
            private final JavaTemplate wrapper = JavaTemplate.builder("com.lannonia.api.RenderColor.argb(#{any(int)})")
                    .contextSensitive()
                    .javaParser(JavaParser.fromJavaVersion()
                            .dependsOn("""
                                    package com.lannonia.api;
                                    public final class RenderColor {
                                        public static RenderColor argb(int value) { return null; }
                                    }
                                    """))
                    .build();

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, ExecutionContext context) {
                // Visiting children first means nested invocations inside the arguments are
                // already rewritten, and the lookup below works on that updated tree.
                J.MethodInvocation method = super.visitMethodInvocation(invocation, context);
                JavaType.Method methodType = method.getMethodType();
                // Without type attribution the method type is null, and such calls are skipped
                // rather than guessed at by name.
                JavaType.FullyQualified declaring = methodType == null
                        ? null
                        : TypeUtils.asFullyQualified(methodType.getDeclaringType());
                if (declaring == null) {
                    return method;
                }

                // The argument count is part of the key so overloads stay apart. For example,
                // GuiCanvas.text with 4 or 5 arguments has its own entry, and both point at index
                // 3.
                int[] arguments = COLOR_ARGUMENTS.get(new MethodKey(
                        declaring.getFullyQualifiedName(),
                        method.getSimpleName(),
                        method.getArguments().size()
                ));
                if (arguments == null) {
                    return method;
                }

                // Arguments are copied into a mutable list so replacements can be set by index
                // before a new invocation is built.
                List<Expression> rewritten = new ArrayList<>(method.getArguments());
                for (int argumentIndex : arguments) {
                    Expression argument = rewritten.get(argumentIndex);
                    // Only primitive int arguments are wrapped. An argument already wrapped has
                    // type RenderColor, so a second run leaves it alone.
                    if (!TypeUtils.isOfType(argument.getType(), JavaType.Primitive.Int)) {
                        continue;
                    }
                    // A child cursor for the argument places the context-sensitive template inside
                    // the enclosing invocation's scope. The replace coordinates swap out exactly
                    // that expression, and the argument itself fills the placeholder.
                    rewritten.set(argumentIndex, wrapper.apply(
                            new Cursor(getCursor(), argument),
                            argument.getCoordinates().replace(),
                            argument
                    ));
                }
                return method.withArguments(rewritten);
            }
        };
    }

    /**
     * The indices are varargs, so one entry can name several color arguments.
     * GuiAnimations.shimmer with 5 arguments wraps positions 2 and 3. Map.ofEntries rejects
     * duplicate keys when the class is initialized, so each owner, name and count triple may
     * appear only once.
     */
    private static Map.Entry<MethodKey, int[]> entry(String owner, String method, int parameters, int... arguments) {
        return Map.entry(new MethodKey(owner, method, parameters), arguments);
    }

    /**
     * The record's value-based equals and hashCode let a freshly built key find the matching table
     * entry.
     */
    private record MethodKey(String owner, String method, int parameters) {}
}
