/*
 * Toggles whether the audio device follows the video device when the lock icon painted by
 * F.LockBorder is clicked, and redraws the border afterwards.
 */
package de.rennotro.dsj;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LockClickListener extends MouseAdapter {
	private final Component component;
	private final F.LockBorder owner;
	
	LockClickListener(F.LockBorder owner, Component component) {
		this.owner = owner;
		this.component = component;
	}
	
	public final void mousePressed(MouseEvent me) {
		// Only presses inside the lock bounds count. Relinking applies the same audio match the
		// video listener uses.
		if(F.LockBorder.getLockBounds(owner).contains(new Point(me.getX(), me.getY()))) {
			F.linked = !F.linked;
			if(F.linked) {
				int ix = F.audioIndexFor(F.videoCombo.getSelectedIndex());
				if(F.renderAudioBox.isEnabled() && ix == -1) {
					F.renderAudioBox.setSelected(true);
					F.audioCombo.setSelectedIndex(F.audioCombo.getItemCount()-1);
				} else {
					F.renderAudioBox.setSelected(false);
					F.audioCombo.setSelectedIndex(ix);
				}
			}
			component.repaint();
		}
	}
}
