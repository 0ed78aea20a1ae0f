// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton, not the real one.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

// Cycles through its values on each press and reports the new value.
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final OnValueChange<T> onValueChange;
    private int index;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index,
            Function<T, Component> valueText, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.valueText = valueText;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    // onOffBuilder(initial)
    public static Builder<Boolean> m_168916_(boolean initial) {
        return new Builder<>(List.of(Boolean.TRUE, Boolean.FALSE), initial,
                value -> Component.m_237115_(value ? "options.on" : "options.off"));
    }

    @Override
    public void m_5691_() {
        // The button always steps forward, wrapping to the first value after the last; Minecraft
        // steps backward when Shift is held.
        index = (index + 1) % values.size();
        updateMessage();
        onValueChange.m_168965_(this, values.get(index));
    }

    private void updateMessage() {
        m_93666_(Component.m_237113_(name.getString() + ": " + valueText.apply(values.get(index)).getString()));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final List<T> values;
        private final T initial;
        private final Function<T, Component> valueText;

        Builder(List<T> values, T initial, Function<T, Component> valueText) {
            this.values = values;
            this.initial = initial;
            this.valueText = valueText;
        }

        // create(x, y, width, height, name, onValueChange)
        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            int index = Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, width, height, name, values, index, valueText, onValueChange);
        }
    }
}
