/*
 * Dispatches one billing step, chosen by an integer code, onto a BillingManager. Codes 0 to 2
 * start a purchase or a price refresh. Higher codes only show a localized message through
 * manager.messages. The manager must be set before run is called.
 */
package app.adb;

public final class BillingTask implements Runnable {
        public final int action;
        public BillingManager manager;

        public BillingTask(int action) {
            this.action = action;
        }

        @Override
        public final void run() {
            // Code 0 starts a purchase. Codes 1 and 2 both end in refreshPrice, and code 1 differs
            // only by writing a log line first. Codes 3 to 15 and any unknown code only show a
            // message.
            switch (action) {
                case 0:
                    {
                        manager.buy();
                    }
                    break;
                case 1:
                    {
                        final BillingManager billingManager = manager;
                        // A restore request triggers no separate restore call here; it is logged
                        // and then handled as a price refresh.
                        billingManager.log("RESTORE requested");
                        billingManager.refreshPrice();
                    }
                    break;
                case 2:
                    {
                        manager.refreshPrice();
                    }
                    break;
                case 3:
                    {
                        // Several codes share one message key. Codes 3 and 10 show already-owned;
                        // codes 5, 8, 13 and 14 show the connection error.
                        manager.messages.showMessage("billing_already_owned");
                    }
                    break;
                case 4:
                    {
                        manager.messages.showMessage("billing_not_configured");
                    }
                    break;
                case 5:
                    {
                        manager.messages.showMessage("billing_connection_error");
                    }
                    break;
                case 6:
                    {
                        manager.messages.showMessage("billing_verification_error");
                    }
                    break;
                case 7:
                    {
                        manager.messages.showMessage("billing_ack_error");
                    }
                    break;
                case 8:
                    {
                        manager.messages.showMessage("billing_connection_error");
                    }
                    break;
                case 9:
                    {
                        manager.messages.showMessage("billing_pending_existing");
                    }
                    break;
                case 10:
                    {
                        manager.messages.showMessage("billing_already_owned");
                    }
                    break;
                case 11:
                    {
                        manager.messages.showMessage("billing_cancelled");
                    }
                    break;
                case 12:
                    {
                        manager.messages.showMessage("billing_verification_error");
                    }
                    break;
                case 13:
                    {
                        manager.messages.showMessage("billing_connection_error");
                    }
                    break;
                case 14:
                    {
                        manager.messages.showMessage("billing_connection_error");
                    }
                    break;
                case 15:
                    {
                        manager.messages.showMessage("billing_pending");
                    }
                    break;
                // Any code outside 0 to 15, including a negative one, falls back to the
                // verification error message, the same text as codes 6 and 12.
                default: {
                    manager.messages.showMessage("billing_verification_error");
                }
                break;
            }
        }
    }
