/** The HUD's style: 0 shows the race clock, 1 the place face. */
final class Settings {
    /**
     * Toggled by '*' in Screen.keyPressed, so it is always 0 or 1.
     */
    static int hudStyle;
}
