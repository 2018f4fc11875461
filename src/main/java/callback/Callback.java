/*
 * Extends CallbackBase with a run method taking no arguments and returning nothing.
 */
package callback;

import base.CallbackBase;

public interface Callback extends CallbackBase {
    void run();
}
