/*
 * main only sets the JNA library search path to a fixed VLC folder. getLeCToRoot chooses a
 * filesystem root and prints its progress to standard output.
 */
package fer.lss.lecto;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

public class Test {

	
	public static void main(String[] args) throws IOException {
		
		System.setProperty("jna.library.path", "C:\\Program Files (x86)\\VideoLAN\\VLC");
	}
	
	
	
	/**
	 * Returns "C:\" as soon as that root is met. Earlier roots are kept only if they contain
	 * Windows, Program Files or Program Files (x86). If nothing matches, the first root is
	 * returned.
	 */
	private static String getLeCToRoot() {
		
		
		System.out.println("Roots count: "+File.listRoots().length);
		
		for (File root :File.listRoots()) {
			if (root.getPath().equals("C:\\"))
				return root.getPath();
				String [] fileNames = root.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					// String.matches tests the whole name, so the parentheses are escaped to match
					// them literally.
					if (name.matches("Windows") || name.matches("Program Files \\(x86\\)") || name.matches("Program Files"))
						return true;
					return false;
				}
			});
				System.out.println("File names: "+Arrays.toString(fileNames));
				if (fileNames != null && fileNames.length > 0) {
					System.out.println("File names: "+Arrays.toString(fileNames));
					System.out.println("Root: "+root);
					return root.getPath();
				}
		}
		
		return File.listRoots()[0].getPath();
	}
}
