/*
 * Callback interface that receives one value of type S through accept.
 */
package unnamed;

public interface ValueConsumer<S> {

    void accept(S value);
}
