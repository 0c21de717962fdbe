/*
 * Adds one shared right-click menu (cut, copy, paste, undo, redo) and Ctrl+Z / Ctrl+Y undo and
 * redo keys to any number of text components. A single UndoManager and a single popup menu serve
 * every component passed to addTo, so edits in all of them go into one undo history. Document
 * edits reach the manager through the edit listener, key presses go through the key listener, and
 * popup triggers go through the mouse listener, which calls showPopupMenu to refresh item states
 * before showing the menu.
 */
package com.solralio.etim.swing;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class TextComponentExtender
{

	/**
	 * Shared by every attached component; resetUndoHistory caps it at 350 edits and clears it.
	 */
	private final UndoManager undoManager = new UndoManager();
	private final JPopupMenu popupMenu = new JPopupMenu("Actions");
	private final JMenuItem undoMenuItem = new JMenuItem();
	private final JMenuItem redoMenuItem = new JMenuItem();
	/**
	 * Cut, copy and paste run the DefaultEditorKit text actions; the constructor only sets their
	 * labels and accelerators.
	 */
	private final JMenuItem cutMenuItem = new JMenuItem(new DefaultEditorKit.CutAction());
	private final JMenuItem copyMenuItem = new JMenuItem(new DefaultEditorKit.CopyAction());
	private final JMenuItem pasteMenuItem = new JMenuItem(new DefaultEditorKit.PasteAction());

	/**
	 * Builds one extender and attaches all given components to it, so they share undo history and
	 * menu; with no arguments it returns an extender attached to nothing.
	 */
	public static TextComponentExtender extend(JTextComponent... components)
	{
		TextComponentExtender extender = new TextComponentExtender();

		for (JTextComponent component : components)
		{
			extender.addTo(component);
		}

		return extender;
	}

	public TextComponentExtender()
	{
		// Sets the edit limit and disables undo and redo before any edit exists.
		resetUndoHistory();

		cutMenuItem.setText("Cut");
		cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));

		copyMenuItem.setText("Copy");
		copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));

		pasteMenuItem.setText("Paste");
		pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));

		undoMenuItem.setText("Undo");
		undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));

		redoMenuItem.setText("Redo");
		redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));

		// The undo and redo items call the same methods as the Ctrl+Z and Ctrl+Y key handling.
		undoMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				undo();
			}
		});

		redoMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				redo();
			}
		});

		popupMenu.add(cutMenuItem);
		popupMenu.add(copyMenuItem);
		popupMenu.add(pasteMenuItem);
		popupMenu.add(new JSeparator());
		popupMenu.add(undoMenuItem);
		popupMenu.add(redoMenuItem);
	}

	/**
	 * The listeners are this extender's own fields, so every attached component feeds the same
	 * manager and opens the same menu.
	 */
	public void addTo(JTextComponent component)
	{
		component.getDocument().addUndoableEditListener(MyUndoableEditListener);
		component.addKeyListener(MyKeyListener);
		component.addMouseListener(MyMouseListener);

		component.add(popupMenu);
	}

	public void resetUndoHistory()
	{
		// The limit is reapplied on each reset, and discardAllEdits empties the history so earlier
		// edits can no longer be undone.
		undoManager.setLimit(350);
		undoManager.discardAllEdits();
		undoMenuItem.setEnabled(false);
		redoMenuItem.setEnabled(false);
	}

	public void redo()
	{
		try
		{
			if (undoManager.canRedo())
				undoManager.redo();
		}
		catch (CannotRedoException cre)
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}

	public void undo()
	{
		try
		{
			if (undoManager.canUndo())
			{
				undoManager.undo();
			}
		}
		catch (CannotUndoException cre)
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}

	public void showPopupMenu(JTextComponent component, int X, int Y)
	{
		// Cut needs an editable component and a non-empty selection, copy needs only a selection,
		// and paste needs only editability; for example, a read-only field with text selected
		// shows Copy enabled and Cut and Paste disabled.
		cutMenuItem.setEnabled(component.isEditable() && component.getSelectionStart() != component.getSelectionEnd());
		copyMenuItem
				.setEnabled(component.getSelectionStart() != component.getSelectionEnd());
		pasteMenuItem.setEnabled(component.isEditable());

		// Undo and redo states are read from the shared manager at show time, since nothing else
		// enables redo.
		undoMenuItem.setEnabled(undoManager.canUndo());
		redoMenuItem.setEnabled(undoManager.canRedo());

		popupMenu.show(component, X, Y);
	}

	private final UndoableEditListener MyUndoableEditListener = new UndoableEditListener()
	{
		public void undoableEditHappened(UndoableEditEvent evt)
		{
			// Enables Undo at once for the new edit; the redo state is left for showPopupMenu.
			undoMenuItem.setEnabled(true);
			undoManager.addEdit(evt.getEdit());
		}
	};

	private final KeyListener MyKeyListener = new KeyAdapter()
	{

		public void keyPressed(KeyEvent evt)
		{
			// Only Ctrl+Y and Ctrl+Z are acted on, and the event is not consumed.
			if (evt.isControlDown())
			{
				switch (evt.getKeyCode())
				{
				case KeyEvent.VK_Y:
					redo();
					break;
				case KeyEvent.VK_Z:
					undo();
					break;
				default:
					break;
				}

			}
		}
	};

	private MouseListener MyMouseListener = new MouseAdapter()
	{
		// Both press and release are checked because the popup trigger comes on press on some
		// platforms and on release on others; the cast holds because addTo attaches this listener
		// only to text components.
		public void mousePressed(MouseEvent evt)
		{
			if (evt.isPopupTrigger())
			{
				showPopupMenu((JTextComponent) evt.getComponent(), evt.getX(), evt.getY());
			}
		}

		public void mouseReleased(MouseEvent evt)
		{
			if (evt.isPopupTrigger())
			{
				showPopupMenu((JTextComponent) evt.getComponent(), evt.getX(), evt.getY());
			}
		}
	};

}
