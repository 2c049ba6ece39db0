/** Whether the HUD shows the race clock. */
final class Options {
    /**
     * Toggled by '#' in Screen.keyPressed.
     */
    static boolean showTimer = true;
}
