/*
 * Tests the WrapRenderColorArgb OpenRewrite recipe, which wraps the int colour arguments of listed
 * library methods in a fully qualified RenderColor.argb(...) call. defaults hands every run the
 * recipe and a parser that compiles small stub library types, so calls in the test sources resolve
 * to real method types. A run given two sources must rewrite the first into the second exactly,
 * and a run given one source must leave it unchanged. Between them the tests cover literals,
 * variables, both text overloads, shimmer's colour parameters, nested calls, already-wrapped
 * values, the two-colour rect overload and an unresolved type.
 */
package com.lannonia.migrate;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

class WrapRenderColorArgbTest implements RewriteTest {
    /**
     * Applies to every rewriteRun in this class. Without the stubs the calls below would have no
     * method types, and the recipe is expected to leave calls it cannot resolve untouched.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // The library types hold only the members the sources below call.
        spec.recipe(new WrapRenderColorArgb()).parser(JavaParser.fromJavaVersion().dependsOn(
                """
                        package com.lannonia.api;
                        public final class RenderColor {
                            public static RenderColor argb(int value) { return null; }
                        }
                        """,
                """
                        package com.lannonia.api;
                        public interface GuiCanvas {
                            void rect(int x, int y, int width, int height, int color);
                            void rect(int x, int y, int width, int height, RenderColor color);
                            void rect(int x, int y, int width, int height, int top, int bottom);
                            void text(String text, int x, int y, int color);
                            void text(String text, int x, int y, int color, boolean shadow);
                        }
                        """,
                """
                        package com.lannonia.api.gui;
                        public final class GuiAnimations {
                            public static int shimmer(long time, int period, int base, int highlight, float width) { return 0; }
                        }
                        """));
    }

    /**
     * Variables such as tint are wrapped as well as literals. The inserted call uses the fully
     * qualified name and adds no import, which is why the expected source keeps the original
     * imports.
     */
    @Test
    void wrapsEachListedColorArgument() {
        // In the last line the outer rect's colour is itself a shimmer call: shimmer's base and
        // highlight are wrapped, and then the whole call is wrapped. time, 40 and 0.5f stay as
        // they are because only colour parameters are listed.
        rewriteRun(java(
                """
                        import com.lannonia.api.GuiCanvas;
                        import com.lannonia.api.gui.GuiAnimations;

                        class Hud {
                            void draw(GuiCanvas canvas, long time, int tint) {
                                canvas.rect(0, 0, 10, 10, 0xFF202020);
                                canvas.text("hp", 2, 2, tint);
                                canvas.text("mp", 2, 12, 0xFF2040E0, true);
                                int glow = GuiAnimations.shimmer(time, 40, 0xFF808080, 0xFFFFFFFF, 0.5f);
                                canvas.rect(0, 20, 10, 10, GuiAnimations.shimmer(time, 40, tint, 0xFFFFFFFF, 0.5f));
                            }
                        }
                        """,
                """
                        import com.lannonia.api.GuiCanvas;
                        import com.lannonia.api.gui.GuiAnimations;

                        class Hud {
                            void draw(GuiCanvas canvas, long time, int tint) {
                                canvas.rect(0, 0, 10, 10, com.lannonia.api.RenderColor.argb(0xFF202020));
                                canvas.text("hp", 2, 2, com.lannonia.api.RenderColor.argb(tint));
                                canvas.text("mp", 2, 12, com.lannonia.api.RenderColor.argb(0xFF2040E0), true);
                                int glow = GuiAnimations.shimmer(time, 40, com.lannonia.api.RenderColor.argb(0xFF808080), com.lannonia.api.RenderColor.argb(0xFFFFFFFF), 0.5f);
                                canvas.rect(0, 20, 10, 10, com.lannonia.api.RenderColor.argb(GuiAnimations.shimmer(time, 40, com.lannonia.api.RenderColor.argb(tint), com.lannonia.api.RenderColor.argb(0xFFFFFFFF), 0.5f)));
                            }
                        }
                        """));
    }

    /**
     * Each single-source run asserts that the recipe changes nothing.
     */
    @Test
    void leavesOtherArgumentsCountsAndUnresolvedCallsUnchanged() {
        // An argument already wrapped in argb is not wrapped again. The six-argument rect
        // overload, which takes top and bottom gradient colours, is not rewritten.
        rewriteRun(java(
                """
                        import com.lannonia.api.GuiCanvas;

                        class Hud {
                            void draw(GuiCanvas canvas) {
                                canvas.rect(0, 0, 10, 10, com.lannonia.api.RenderColor.argb(0xFF202020));
                                canvas.rect(0, 0, 10, 10, 0xFF000000, 0xFFFFFFFF);
                            }
                        }
                        """));
        // HudPlacementTheme is listed, but the user's project does not resolve it here.
        rewriteRun(spec -> spec.typeValidationOptions(TypeValidation.none()), java(
                """
                        import com.lannonia.api.HudPlacementTheme;

                        class Theme {
                            void style(HudPlacementTheme theme) {
                                theme.backgroundColor(0xFF101010);
                            }
                        }
                        """));
    }
}
