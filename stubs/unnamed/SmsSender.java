/*
 * Stand-in for the SMS billing service (the phone-billing SDK): the SMS sender. It is not the SDK,
 * uses no messaging API and sends nothing. It always answers unpaid: every send reports failure
 * through SmsMallMenu.onSmsResult(false), so no purchase is ever granted. There is no switch to
 * make it answer paid; a test that needs a paid send delivers the result itself (for example by
 * calling onSmsResult(true) on the mall, or through a subclass of its own that overrides send).
 */
package unnamed;

import src.SmsMallMenu;

public class SmsSender
{
    private final SmsMallMenu listener;

    public SmsSender(SmsMallMenu listener)
    {
        this.listener = listener;
    }

    /**
     * Opens nothing. The SDK throws ClassNotFoundException where messaging is missing; this
     * stand-in never does, so the mall keeps a sender.
     */
    public void open(String url) throws ClassNotFoundException
    {
    }

    /**
     * Reports the send as failed at once.
     */
    public void send(String destination, String text, Object extra)
    {
        listener.onSmsResult(false);
    }
}
