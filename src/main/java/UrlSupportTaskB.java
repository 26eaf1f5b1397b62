final class UrlSupportTaskB implements Runnable
{
    UrlSupportTaskB() {
        // The property is read but its value is not kept
        GameCanvas.midlet.getAppProperty("URL-SUPPORT");
    }
    public final void run()
    {
        // Uses only linkTarget; the property read at construction has no effect here.
        GameCanvas.openUrl(GameState.linkTarget);
    }
}
