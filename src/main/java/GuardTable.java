/**
 * The values that the guardN checks of GameCanvas compare against. It is SplashCanvas.keys itself,
 * not a copy: the splash decodes its entries frame by frame, and only then do the checks pass.
 */
public final class GuardTable {

    public static final int[] values = SplashCanvas.keys;
}
