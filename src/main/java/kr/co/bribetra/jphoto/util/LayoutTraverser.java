package kr.co.bribetra.jphoto.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view tree depth first. The processor sees each view, and the children of a ViewGroup are
 * visited only when it returns true for the group.
 */
public class LayoutTraverser {

	public interface Processor {
		boolean process(View view);
	}

	private final Processor mProcessor;

	private LayoutTraverser(Processor processor) {
		mProcessor = processor;
	}

	public static LayoutTraverser build(Processor processor) {
		return new LayoutTraverser(processor);
	}

	public void traverse(View view) {
		// The scroll view posts a traversal of its root, which unloadAll may have removed meanwhile.
		if (view == null) return;
		if (mProcessor.process(view) && view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				traverse(group.getChildAt(i));
			}
		}
	}
}
