final class UrlSupportTaskA implements Runnable
{
    UrlSupportTaskA() {
        // The property is read but its value is not kept
        e.a_7.getAppProperty("URL-SUPPORT");
    }
    public final void run()
    {
        // Uses only a.a_42; the property read at construction has no effect here.
        e.a(a.a_42);
    }
}
