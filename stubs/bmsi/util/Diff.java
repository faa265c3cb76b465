/*
 * Stand-in for the bmsi.util diff library, which no registry serves: only the members that
 * VersionUtil and TranslatorUtil call. java-diff-utils computes the edit script.
 */
package bmsi.util;

import java.util.Arrays;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

public class Diff {

	private final Object[] a;
	private final Object[] b;

	public Diff(Object[] a, Object[] b) {
		this.a = a;
		this.b = b;
	}

	/** One hunk of the edit script: deleted lines from a at line0, inserted lines of b at line1. */
	public static class change {
		public change link;
		public final int inserted;
		public final int deleted;
		public final int line0;
		public final int line1;

		change(int line0, int line1, int deleted, int inserted, change old) {
			this.line0 = line0;
			this.line1 = line1;
			this.deleted = deleted;
			this.inserted = inserted;
			this.link = old;
		}
	}

	/** The hunks in ascending order, or null when the two arrays are equal. */
	public change diff_2(boolean reverse) {
		List<AbstractDelta<Object>> deltas = DiffUtils.diff(Arrays.asList(a), Arrays.asList(b)).getDeltas();
		change script = null;
		for (int i = deltas.size() - 1; i >= 0; i--) {
			AbstractDelta<Object> d = deltas.get(i);
			script = new change(d.getSource().getPosition(), d.getTarget().getPosition(),
					d.getSource().size(), d.getTarget().size(), script);
		}
		return script;
	}
}
