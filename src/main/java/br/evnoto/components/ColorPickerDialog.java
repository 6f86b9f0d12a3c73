package br.evnoto.components;

/**
 * Colour choice. Only its listener is used: the colour picker screen itself is
 * com.calleza.colorpicker.demo.ColorPickerActivity.
 */
public class ColorPickerDialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
}
