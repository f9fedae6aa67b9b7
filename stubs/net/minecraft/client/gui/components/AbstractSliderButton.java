// Stand-in for Minecraft's AbstractSliderButton: a value from 0 to 1 set by where the click falls along it,
// its handle drawn under the label.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int handle = x + (int) (value * (width - 8));
        graphics.fill(handle, y + height - 4, handle + 8, y + height - 1, 0xFFC0C0C0);
    }

    /** The 8-pixel handle is centred on the click. */
    @Override
    protected void onClick(double mouseX, double mouseY) {
        double next = Math.clamp((mouseX - (x + 4)) / (width - 8), 0.0, 1.0);
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }
}
