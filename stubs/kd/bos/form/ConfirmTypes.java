/* Stand-in for the host platform's enum of the same name. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
