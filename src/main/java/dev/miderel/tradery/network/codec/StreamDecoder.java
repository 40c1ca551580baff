package dev.miderel.tradery.network.codec;

 /**
 * Small local replacement for the parts of vanilla's StreamDecoder API used by Tradery.
 */
@FunctionalInterface
public interface StreamDecoder<I, T> {
     /**
      * Reads one value from input; the shape mirrors StreamEncoder.
      */
     T decode(I input);
}
