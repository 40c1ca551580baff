package dev.miderel.tradery.network.codec;

 /**
 * Small local replacement for the parts of vanilla's StreamEncoder API used by Tradery.
 */
@FunctionalInterface
public interface StreamEncoder<O, T> {
     /**
      * Writes value to output in the form the matching decoder reads back.
      */
     void encode(O output, T value);
}
