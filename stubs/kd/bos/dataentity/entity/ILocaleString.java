/* Stand-in for the host platform's interface of the same name: a text in the user's language. */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
