// Stand-in for Minecraft's InteractionResultHolder (stubs/): a result with the resulting object.
package net.minecraft.world;

public class InteractionResultHolder<T> {

    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** getResult() */
    public InteractionResult m_19089_() { return result; }

    /** getObject() */
    public T m_19095_() { return object; }

    /** success(obj) */
    public static <T> InteractionResultHolder<T> m_19090_(T obj) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, obj); }

    /** consume(obj) */
    public static <T> InteractionResultHolder<T> m_19096_(T obj) { return new InteractionResultHolder<>(InteractionResult.CONSUME, obj); }

    /** pass(obj) */
    public static <T> InteractionResultHolder<T> m_19098_(T obj) { return new InteractionResultHolder<>(InteractionResult.PASS, obj); }

    /** fail(obj) */
    public static <T> InteractionResultHolder<T> m_19100_(T obj) { return new InteractionResultHolder<>(InteractionResult.FAIL, obj); }
}
