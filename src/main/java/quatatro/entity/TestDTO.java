/*
 * Fields of several kinds (entities, a plain DTO, a Vector of DTO, a List of String) plus
 * validation annotations, one case for each check in Test.
 */
package quatatro.entity;

import java.util.List;
import java.util.Vector;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class TestDTO extends DTO {
	@Min(value = 0, message = "Erreur 1 à afficher")
	@Max(value = 4, message = "Erreur 2 à afficher")
	public User	user;
	@Min(value = 2, message = "Erreur 3 à afficher")
	public Admin	admin;
	public DTO		dto;
	public Vector<DTO> vdto;
	public List<String> v;
}
