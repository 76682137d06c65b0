package com.norlaria.powerflow;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * A JTextField that allows you to set a placeholder text that will be
 * displayed when the text field is empty.
 */
public class PlaceholderTextField extends JTextField 
{
	private String m_placeholderText = null;

	public void setPlaceholderText(String text)
	{
		m_placeholderText = text;
	}

	public String getPlaceholderText()
	{
		return m_placeholderText;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// The placeholder is drawn only over an empty field with a non-empty placeholder. It is
		// drawn after super, so it lies on top of the normal painting.
		if (m_placeholderText == null || m_placeholderText.length() == 0 || getText().length() > 0)
		{
			return;
		}

		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getDisabledTextColor());
		// The baseline sits at the top inset plus the font's max ascent, so the text starts inside
		// the insets.
		g2.drawString(m_placeholderText, getInsets().left, g.getFontMetrics().getMaxAscent() + getInsets().top);
	}
}
