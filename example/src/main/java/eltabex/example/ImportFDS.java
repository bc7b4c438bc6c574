/*
 * Parses the FDS file named by the single argument, prints one summary line per obstruction and
 * then each parser warning, and only afterwards hands the same obstruction list to the Swing event
 * thread for display. The Find button builds a dialog that shares that list and the JList, so an
 * obstruction's index in the list is also its row in the JList.
 */
package eltabex.example;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import javax.vecmath.Point3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.parsers.FDS6ParsingInfo;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.dialogs.AFindDlg;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;

/** Imports an FDS file, prints its obstructions and warnings, and lists the obstructions in a window with a find dialog */
public final class ImportFDS {

	/** Finds obstructions by ID and selects them in the list */
	private static class FindObstructionDlg extends AFindDlg<Obstruction, List<Obstruction>> {

		/**
		 * Shows the obstructions in the same order as the domain list, so a domain index is a row
		 * index here.
		 */
		private final JList<Obstruction> d_list;

		FindObstructionDlg(Window owner, JList<Obstruction> list, List<Obstruction> obstructions) {
			super(owner, obstructions);
			d_list = list;
		}

		@Override
		public void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action) {
			run(findFld, message, action);
		}

		@Override
		protected Collection<Obstruction> find(String query) {
			// Matches the query against each obstruction's name, which is also the text the list
			// cells show.
			return performSearch(query, getDomain(), Obstruction::getName);
		}

		@Override
		protected void selectNext() {
			// When no further match remains, the current selection is left as it is.
			if (getIterator().hasNext()) {
				d_list.setSelectedValue(getIterator().next(), true);
			}
		}

		@Override
		protected void selectAll() {
			// Each selected obstruction is turned into its first index in the domain, so one
			// obstruction present twice selects only its first row.
			d_list.setSelectedIndices(getSelection().stream().mapToInt(getDomain()::indexOf).toArray());
		}
	}

	private ImportFDS() {
	}

	public static void main(String[] args) throws IOException {
		// A wrong argument count exits with status 2 before any parsing.
		if (args.length != 1) {
			System.err.println("Usage: ImportFDS file.fds");
			System.exit(2);
		}
		FDS6ParsingInfo info = FDS6Parser.parse(new File(args[0]));
		info.getObjects().forEach(o -> System.out.println(describe(o)));
		info.getWarnings().forEach(w -> System.out.println("Warning: " + w));
		SwingUtilities.invokeLater(() -> show(args[0], info.getObjects()));
	}

	/** ID, geometry, vertex count, bounds after the transform, and surface IDs */
	private static String describe(Obstruction obst) {
		IGeomNode node = obst.getGeomNode();
		Point3d[] verts = node.getGeom().getVertices();
		// The extremes start reversed so the first vertex replaces both; with no vertices they
		// stay at these values.
		Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (Point3d v : verts) {
			// Bounds come from transformed vertices: under a translation by (5,0,0), a unit cube
			// from 0 to 1 reports x from 5 to 6.
			Point3d p = node.getTransform().transform(v);
			min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
			max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
		}
		// Faces sharing a surface list its ID once, so six faces with one surface give a single
		// ID.
		List<String> surfs = Arrays.stream(obst.getSurfaces()).map(Surface::getID).distinct().toList();
		return String.format("%s: %s, %d vertices, bounds %s to %s, surfaces %s", obst.getName(),
			node.getGeom().getClass().getSimpleName(), verts.length, min, max, surfs);
	}

	private static void show(String title, List<Obstruction> obstructions) {
		JFrame frame = new JFrame(title);
		// The array is a copy, so later changes to the list do not reach the JList.
		JList<Obstruction> list = new JList<>(obstructions.toArray(new Obstruction[0]));
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				// Shows the name instead of toString; the cast holds because the list is built
				// only from obstructions.
				return super.getListCellRendererComponent(l, ((Obstruction) value).getName(), index, selected, focus);
			}
		});
		JButton find = new JButton("Find");
		find.addActionListener(e -> {
			// A fresh dialog per click, so each search starts without earlier state.
			FindObstructionDlg dlg = new FindObstructionDlg(frame, list, obstructions);
			dlg.pack();
			dlg.setLocationRelativeTo(frame);
			dlg.setVisible(true);
		});
		frame.add(new JScrollPane(list), BorderLayout.CENTER);
		frame.add(find, BorderLayout.SOUTH);
		// Closing the window ends the whole program.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 300);
		frame.setVisible(true);
	}
}
