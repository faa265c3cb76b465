/*
 * Stand-in for the bmsi.util diff library, which no registry serves: prints a Diff edit script
 * in the normal diff format ("2c2", "4a5,6", "7,8d6" with "<", "---" and ">" lines).
 */
package bmsi.util;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class DiffPrint {

	public static abstract class Base {
		protected PrintWriter outfile = new PrintWriter(new OutputStreamWriter(System.out));
		protected final Object[] file0;
		protected final Object[] file1;

		protected Base(Object[] a, Object[] b) {
			file0 = a;
			file1 = b;
		}

		public void print_script(Diff.change script) {
			for (Diff.change hunk = script; hunk != null; hunk = hunk.link)
				print_hunk(hunk);
			outfile.flush();
		}

		protected abstract void print_hunk(Diff.change hunk);
	}

	public static class NormalPrint extends Base {

		public NormalPrint(Object[] a, Object[] b) {
			super(a, b);
		}

		protected void print_hunk(Diff.change hunk) {
			String op = hunk.deleted == 0 ? "a" : hunk.inserted == 0 ? "d" : "c";
			outfile.println(range(hunk.line0, hunk.deleted) + op + range(hunk.line1, hunk.inserted));
			for (int i = 0; i < hunk.deleted; i++)
				outfile.println("< " + file0[hunk.line0 + i]);
			if (hunk.deleted > 0 && hunk.inserted > 0)
				outfile.println("---");
			for (int i = 0; i < hunk.inserted; i++)
				outfile.println("> " + file1[hunk.line1 + i]);
		}

		/** Lines start..start+count-1, 1-based; an empty range names the line before it. */
		private static String range(int start, int count) {
			if (count <= 1)
				return Integer.toString(start + count);
			return (start + 1) + "," + (start + count);
		}
	}
}
