/*
 * Names one transformation; CirceClient writes it into job.json as {"name": ...}.
 */
package fr.lorvetor.certic.circe;

public class CirceTransformation {

	private String name;

	public CirceTransformation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
