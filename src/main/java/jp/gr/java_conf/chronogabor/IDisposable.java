/*
 * Interface that declares a single dispose method for its implementers.
 */
package jp.gr.java_conf.chronogabor;

public interface IDisposable {
    void dispose();
}
