package unnamed;

/**
 * One descriptor describes both the serialize and the deserialize format.
 */
public interface Serializer {
    Object deserialize(Decoder decoder);

    SerialDescriptor getDescriptor();

    void serialize(Encoder encoder, Object value);
}
