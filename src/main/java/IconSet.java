/*
 * Loads the app's icons from jar resources into shared static fields, once, when the class is
 * first used. Loading stops at the first failure: that icon and every icon after it in the list
 * stay null. Code that uses these fields must therefore allow for null.
 */
import javax.microedition.lcdui.Image;

public final class IconSet {
	static public Image archiveIcon, driveIcon, classIcon, fileIcon, folderIcon,
			imageIcon, javaIcon, movieIcon, musicIcon, netIcon, textIcon,
			themeIcon, libIcon;

	static {
		try {
			archiveIcon = Image.createImage("/img/archive.png");
			driveIcon = Image.createImage("/img/drve.png");
			classIcon = Image.createImage("/img/dj.png");
			fileIcon = Image.createImage("/img/file.png");
			folderIcon = Image.createImage("/img/folder.png");
			imageIcon = Image.createImage("/img/image.png");
			javaIcon = Image.createImage("/img/java.png");
			movieIcon = Image.createImage("/img/movie.png");
			musicIcon = Image.createImage("/img/music.png");
			netIcon = Image.createImage("/img/net.png");
			textIcon = Image.createImage("/img/text.png");
			themeIcon = Image.createImage("/img/thm.png");
			libIcon = Image.createImage("/img/lib.png");

		} catch (Exception ex) {
		}
	}
}
