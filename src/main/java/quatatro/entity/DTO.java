package quatatro.entity;

/**
 * DTO: Data Transfer Object. Le DTO transmet des données aux différentes couches
 * de l'application, mais utilise des objets plus petits et pas en relation
 * directe avec la persistence.
 */
public abstract class DTO {
}
