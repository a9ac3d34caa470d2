// Stand-in for Minecraft's CreativeModeTab (stubs/): a tab whose items come from its display-items
// generator.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {

    public record ItemDisplayParameters(boolean hasPermissions) {}

    public interface Output {
        /** accept(stack) */
        void m_246342_(ItemStack stack);

        /** accept(item) */
        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item));
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept(parameters, output) */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {

        private DisplayItemsGenerator generator = (p, o) -> {};

        /** title(text): shown by the creative screen only, which is not here. */
        public Builder m_257941_(Component title) {
            return this;
        }

        /** icon(supplier): shown by the creative screen only, which is not here. */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            return this;
        }

        /** displayItems(generator) */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        /** build() */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(generator);
        }
    }

    private final DisplayItemsGenerator generator;

    private CreativeModeTab(DisplayItemsGenerator generator) {
        this.generator = generator;
    }

    /** builder() */
    public static Builder builder() {
        return new Builder();
    }

    /** getDisplayItems(): the tab's items, as the creative screen lists them (fresh stacks on each call). */
    public List<ItemStack> m_261235_() {
        List<ItemStack> items = new ArrayList<>();
        // Duplicate stacks are kept and permissions always granted; Minecraft's tab builder throws
        // when one stack is added twice.
        generator.m_257865_(new ItemDisplayParameters(true), items::add);
        return items;
    }
}
