/*
 * Renames MP3 files in a chosen folder and all its subfolders, building each new name from the
 * file's tag fields according to a pattern such as "(%track%) %artist% - %title%", and optionally
 * moves the renamed files into one destination folder. The constructor builds the window through
 * mainPanel, and actionPerformed reacts to every button, the checkbox and the menu item. Start
 * splits the pattern on % and launches a worker thread that runs listDir, which walks the tree
 * depth-first and hands each writable file to renameFile. renameFile reads the tags with
 * jaudiotagger into shared fields, and getPatternValues turns each pattern segment into text from
 * those fields. The Stop button and the worker communicate through the two volatile flags.
 */
package de.calronix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class MP3Renamer implements ActionListener {

	private String version = "v1.4";

	private String seperator = System.getProperty("file.separator");

	/**
	 * The worker repeats listDir while this is true, and listDir clears it when it returns, so the
	 * root is walked once. A retry from the root happens only when an exception escapes listDir
	 * first.
	 */
	private volatile boolean isThreadRunning = false;

	/**
	 * listDir checks this before each directory entry, and Stop clears it, so every recursion
	 * level breaks at its next entry.
	 */
	private volatile boolean isLoopRunning = true;

	private String absolutePath;
	
	private String path;
	
	private String searchFieldText;

	/**
	 * The tag fields are overwritten by renameFile for each file and read by getPatternValues, so
	 * they only describe the file currently in hand.
	 */
	private String artist;

	private String title;

	private String track;

	private String genre;

	private String album;

	private String year;

	private JButton selectButton;

	private JButton selectDestinationButton;

	private JButton startButton;

	private JButton stopButton;

	private JCheckBox checkbox;

	private JTextField searchField;

	private JTextField patternField;

	private JTextField destinationField;

	private JLabel logLabel;

	private JLabel labelWorking;

	private JLabel labelDestinationFolder;

	private JMenuItem info;

	private File newFile;

	private AudioFile audioFile;

	private Tag tag;

	/**
	 * Never reset, so the count accumulates across runs. It is raised for each file whose new name
	 * was fully built, without regard to what renameTo returned.
	 */
	private int counter = 0;

	/**
	 * Segments of the pattern split on %, for example "%artist% - %title%" gives "", "artist", " -
	 * ", "title". Whatever its position, any segment equal to a key is replaced, and every other
	 * segment is kept as literal text.
	 */
	private String[] pattern;

	/**
	 * Matches any of ? / < > : | * % and the double quote. A tag value containing one of these is
	 * rejected by isValidString when it runs in regex mode.
	 */
	private String stringPattern = "\\?|\\/|\\<|\\>|:|\\||\\*|\\%|\"";

	private Pattern regexPattern;

	private Matcher matcher;

	public MP3Renamer() {
		regexPattern = Pattern.compile(stringPattern);
		JPanel panelMain = new JPanel();
		panelMain.add(mainPanel());
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Help");
		info = new JMenuItem("Info");
		info.addActionListener(this);
		menu.add(info);
		menuBar.add(menu);
		JFrame frame = new JFrame();
		frame.setTitle("MP3-Renamer " + version);
		frame.setResizable(false);
		frame.add(panelMain);
		frame.setLocationRelativeTo(null);
		frame.setSize(frame.getPreferredSize());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		frame.setJMenuBar(menuBar);
		// pack runs last so that the frame size also covers the menu bar, which is attached after
		// setVisible.
		frame.pack();
	}

	/**
	 * Only sets position, span and weights. Anchor, insets and fill carry over from the previous
	 * use of the shared constraints object, so callers set those after calling this.
	 */
	private void buildConstraints(GridBagConstraints gbc, int x, int y, int width, int height, double weightx,
			double weighty) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
	}

	/**
	 * Lays out a grid with labels and fields in column 0, buttons in column 1 and the checkbox in
	 * column 2, on rows 0 to 7. One constraints object is reused because setConstraints stores a
	 * copy of it.
	 */
	public Component mainPanel() {
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		JPanel panel = new JPanel();
		panel.setLayout(gbl);

		JLabel labelPattern = new JLabel("Insert your pattern");
		labelPattern.setToolTipText("Insert your pattern");
		buildConstraints(constraints, 0, 0, 1, 1, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(10, 0, 5, 0);
		gbl.setConstraints(labelPattern, constraints);
		panel.add(labelPattern);

		patternField = new JTextField("(%track%) %artist% - %title% [%year%]", 23);
		buildConstraints(constraints, 0, 1, 1, 1, 0, 0);
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.fill = GridBagConstraints.NONE;
		gbl.setConstraints(patternField, constraints);
		panel.add(patternField);

		labelWorking = new JLabel("");
		buildConstraints(constraints, 1, 1, 1, 1, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0, 10, 0, 0);
		gbl.setConstraints(labelWorking, constraints);
		panel.add(labelWorking);

		JLabel labelFolder = new JLabel("Select your MP3 folder");
		labelFolder.setToolTipText("Select your MP3 folder");
		buildConstraints(constraints, 0, 2, 1, 1, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(10, 0, 5, 0);
		gbl.setConstraints(labelFolder, constraints);
		panel.add(labelFolder);

		searchField = new JTextField("", 23);
		buildConstraints(constraints, 0, 3, 1, 1, 0, 0);
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.fill = GridBagConstraints.NONE;
		gbl.setConstraints(searchField, constraints);
		panel.add(searchField);

		// The button's text doubles as its action command, which actionPerformed compares against
		// getText(), so the text, padding included, acts as the dispatch key.
		selectButton = new JButton("      MP3 Folder      ");
		buildConstraints(constraints, 1, 3, 1, 1, 0, 0);
		constraints.insets = new Insets(0, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		selectButton.addActionListener(this);
		gbl.setConstraints(selectButton, constraints);
		panel.add(selectButton);

		labelDestinationFolder = new JLabel("Move renamed files");
		labelDestinationFolder.setEnabled(false);
		labelDestinationFolder.setToolTipText("Select your destination folder");
		buildConstraints(constraints, 0, 4, 1, 1, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(10, 0, 5, 0);
		gbl.setConstraints(labelDestinationFolder, constraints);
		panel.add(labelDestinationFolder);

		destinationField = new JTextField("", 23);
		destinationField.setEditable(false);
		buildConstraints(constraints, 0, 5, 1, 1, 0, 0);
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.fill = GridBagConstraints.NONE;
		gbl.setConstraints(destinationField, constraints);
		panel.add(destinationField);

		selectDestinationButton = new JButton("Destination Folder");
		selectDestinationButton.setEnabled(false);
		buildConstraints(constraints, 1, 5, 1, 1, 0, 0);
		constraints.insets = new Insets(0, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		selectDestinationButton.addActionListener(this);
		gbl.setConstraints(selectDestinationButton, constraints);
		panel.add(selectDestinationButton);

		checkbox = new JCheckBox("Activate", false);
		buildConstraints(constraints, 2, 5, 1, 1, 0, 0);
		constraints.insets = new Insets(0, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		checkbox.addActionListener(this);
		gbl.setConstraints(checkbox, constraints);
		panel.add(checkbox);

		startButton = new JButton("Start");
		startButton.addActionListener(this);
		stopButton = new JButton("Stop");
		stopButton.addActionListener(this);

		JPanel buttonpanel = new JPanel(new BorderLayout());

		buildConstraints(constraints, 0, 6, 1, 1, 0, 0);
		constraints.insets = new Insets(5, 0, 0, 10);
		constraints.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(buttonpanel, constraints);

		buttonpanel.add(startButton, BorderLayout.WEST);
		buttonpanel.add(stopButton, BorderLayout.EAST);

		panel.add(buttonpanel);

		logLabel = new JLabel("Renamed Files: " + counter);
		buildConstraints(constraints, 0, 7, 1, 1, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(15, 0, 5, 0);
		gbl.setConstraints(logLabel, constraints);
		panel.add(logLabel);
		return panel;
	}

	/**
	 * Returns "" when the dialog is cancelled. Callers write that value into the field, so
	 * cancelling clears it.
	 */
	public String getCollectionDirectory() {
		String collectionDirectory = "";

		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File(System.getProperty("user.home")));

		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setFileHidingEnabled(true);
		chooser.setMultiSelectionEnabled(false);

		int state = chooser.showOpenDialog(null);
		if (state == JFileChooser.APPROVE_OPTION) {
			collectionDirectory = chooser.getSelectedFile().toString();
		}
		return collectionDirectory;
	}

	/**
	 * The current worker. Stop only drops this reference; the thread ends by itself once listDir
	 * sees the cleared flag.
	 */
	Thread thread = null;

	/**
	 * Dispatches by comparing the event's action command with each component's text. The
	 * folder-button check stands apart from the else-if chain that follows it.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == selectButton.getText()) {
			String mp3Folder = getCollectionDirectory();
			searchField.setText(mp3Folder);
		}

		if (e.getActionCommand() == startButton.getText()) {
			searchFieldText = searchField.getText();
			// The folder and the pattern only need to be non-empty here. The forbidden-character
			// check applies to tag values, not to these inputs.
			if (isValidString(searchFieldText, false) && isValidString(patternField.getText(), false)) {
				logLabel.setText("Renamed Files: " + counter);
				pattern = patternField.getText().split("%");

				isThreadRunning = true;
				isLoopRunning = true;
				// Start stays disabled until this worker has ended, so two workers never share the
				// fields of the file in hand, not even right after Stop.
				startButton.setEnabled(false);
				thread = new Thread() {
					public void run() {
						while (isThreadRunning) {
							try {
								listDir(new File(searchFieldText));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs on the worker thread once the walk is over, making Start usable
						// again.
						startButton.setEnabled(true);
					}
				};
				thread.start();
				logLabel.setText("Renamed Files: " + counter);
			}
		} else if (e.getActionCommand() == stopButton.getText()) {
			// Clearing both flags lets listDir break at its next entry and keeps the outer loop
			// from starting another walk.
			isLoopRunning = false;
			isThreadRunning = false;
			thread = null;
			logLabel.setText("Stopped");
		} else if (e.getActionCommand() == info.getText()) {
			String msg = "MP3Renamer " + version + " by Jan Muster\n\n" + "Visit http://www.mp3renamer.example for more information.\n";
			JOptionPane.showMessageDialog(null, msg);
		} else if (e.getActionCommand() == selectDestinationButton.getText()) {
			String destinationFolder = getCollectionDirectory();
			destinationField.setText(destinationFolder);
		} else if (e.getActionCommand() == checkbox.getText()) {
			// The destination label, field and button are usable only while the checkbox is
			// selected, and renameFile moves files only in that state.
			if (checkbox.isSelected()) {
				labelDestinationFolder.setEnabled(true);
				destinationField.setEditable(true);
				selectDestinationButton.setEnabled(true);
			} else {
				labelDestinationFolder.setEnabled(false);
				destinationField.setEditable(false);
				selectDestinationButton.setEnabled(false);
			}
		}
	}

	/**
	 * Skips a directory silently when listFiles returns null, which happens for a non-directory or
	 * an I/O error. Every level, nested calls included, ends by clearing isThreadRunning and
	 * showing "Finished". So after a stop, the working label first reads "" and then "Finished",
	 * while the log label reads "Stopped".
	 */
	private void listDir(File dir) throws CannotReadException, IOException, TagException, ReadOnlyFileException,
			InvalidAudioFrameException {
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (!isLoopRunning) {
					labelWorking.setText("");
					logLabel.setText("Stopped");
					break;
				} else {
					labelWorking.setText("Working ...");
				}
				if (files[i].isDirectory()) { // recursive scan
					listDir(files[i]);
				} else {
					if (files[i].canWrite()) {
						renameFile(files[i]);
					}
				}
			}
		}
		isThreadRunning = false;
		labelWorking.setText("Finished");
	}

	/**
	 * Returns false for null or empty text. In regex mode it also returns false when any forbidden
	 * character occurs, so "AC/DC" is rejected, and "ACDC" is accepted. The matcher is stored in a
	 * shared field.
	 */
	public boolean isValidString(String text, boolean useRegex) {
		if (text != null) {
			if (text.length() > 0) {
				if (useRegex) {
					matcher = regexPattern.matcher(text);
					if (matcher.find()) {
						return false;
					} else {
						return true;
					}
				} else {
					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * For the six key names it returns the tag value, or "" when that value is missing or contains
	 * a forbidden character. Any other segment comes back unchanged as literal text.
	 */
	public String getPatternValues(String key) {
		String returnValue = key;
		if ("artist".equals(key)) {
			if (isValidString(artist, true)) {
				returnValue = artist;
			} else {
				returnValue = "";
			}
		} else if ("title".equals(key)) {
			if (isValidString(title, true)) {
				returnValue = title;
			} else {
				returnValue = "";
			}
		} else if ("track".equals(key)) {
			if (isValidString(track, true)) {
				returnValue = track;
			} else {
				returnValue = "";
			}
		} else if ("genre".equals(key)) {
			if (isValidString(genre, true)) {
				returnValue = genre;
			} else {
				returnValue = "";
			}
		} else if ("album".equals(key)) {
			if (isValidString(album, true)) {
				returnValue = album;
			} else {
				returnValue = "";
			}
		} else if ("year".equals(key)) {
			if (isValidString(year, true)) {
				returnValue = year;
			} else {
				returnValue = "";
			}
		}
		return returnValue;
	}

	private void renameFile(File file) {
		absolutePath = file.getAbsolutePath();
		// Keeps the parent directory with its trailing separator, for example "/music/a/song.mp3"
		// gives "/music/a/".
		path = absolutePath.substring(0, absolutePath.lastIndexOf(seperator)) + seperator;
		
		String destinationFolder = destinationField.getText();
		// Moving replaces the directory of every file with the same folder, so files from all
		// subfolders end up directly inside the destination.
		if(checkbox.isSelected() && isValidString(destinationFolder, false)){
			// The destination folder itself is the target. For example, "/out" gives "/out/".
			path = destinationFolder + seperator;
		}
		
		
		// The check finds ".mp3" anywhere in the lowercased path, not only at its end. Files that
		// jaudiotagger cannot read throw, and the exception is caught below.
		if (absolutePath.toLowerCase().lastIndexOf(".mp3") != -1) {
			try {
				audioFile = AudioFileIO.read(file);
				tag = audioFile.getTag();
				if (tag != null) {
					artist = tag.getFirst(FieldKey.ARTIST);
					title = tag.getFirst(FieldKey.TITLE);
					track = tag.getFirst(FieldKey.TRACK);
					genre = tag.getFirst(FieldKey.GENRE);
					album = tag.getFirst(FieldKey.ALBUM);
					year = tag.getFirst(FieldKey.YEAR);
					// Starts from the target directory. With "%artist% - %title%", an artist "A"
					// and a title "T", the result is "/music/a/A - T.mp3".
					StringBuffer builder = new StringBuffer();
					builder.append(path);
					boolean rename = true;
					for (int i = 0; i < pattern.length; i++) {
						String value = getPatternValues(pattern[i]);
						// A known key whose tag value is missing or rejected cancels the rename
						// for this file. An empty segment from a leading or doubled % adds nothing.
						if (value.length() > 0) {
							builder.append(value);
						} else if (pattern[i].length() > 0) {
							rename = false;
							break;
						}
					}
					if (rename) {
						builder.append(".mp3");
						newFile = new File(builder.toString());
						// When moving, a missing target directory is created first. The rename is
						// tried only if the directory is readable or mkdirs succeeded, and, as without
						// moving, only if no file of the new name is there yet.
						if (checkbox.isSelected()) {
							/*
							 * Move file to chosen destination folder
							 */
							File destFolder = new File(path);
							if (destFolder.canRead() && destFolder.isDirectory()) {
								// canRead serves as an existence test, so a file that already has
								// the new name is never replaced.
								if (!newFile.canRead()) {
									file.renameTo(newFile);
								}
							} else {
								if (destFolder.mkdirs()) {
									file.renameTo(newFile);
								}
							}
						} else if (!newFile.canRead()) {
							file.renameTo(newFile);
						}
						counter++;
						logLabel.setText("Renamed Files: " + counter);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the window on the main thread; the frame's close operation ends the program.
	 */
	public static void main(String args[]) {
		new MP3Renamer();
	}
}
