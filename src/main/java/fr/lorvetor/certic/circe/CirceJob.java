/*
 * Gathers, in insertion order, the transformations and input files that CirceClient.sendJob packs,
 * and receives the downloaded result file, which stays null until a waiting send succeeds.
 */
package fr.lorvetor.certic.circe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CirceJob {

	List<CirceTransformation> transformations = new ArrayList<>();
	List<File> files = new ArrayList<>();
	File resultFile;

	public void addTransformation(CirceTransformation transformation) {
		transformations.add(transformation);
	}

	public void addFile(File file) {
		files.add(file);
	}

	public File getResultFile() {
		return resultFile;
	}

}
