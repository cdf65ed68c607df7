/* Stand-in for the host platform's class of the same name: names the callback that the user's answer goes to. */
package kd.bos.form;

public class ConfirmCallBackListener {

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        // The stand-in's views do not answer on their own: the host's part calls confirmCallBack.
    }
}
