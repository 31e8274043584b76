package de.zalronix.dao;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * A generic DAO for entity type T with primary key type ID. The factory builds implementations
 * through a constructor taking an EntityManager or through a no-argument constructor followed by
 * setEntityManager.
 */
public interface GenericDAO<T, ID extends Serializable> {

    /**
     * Findet die Entity über den übergebenen Primärschlüssel.
     * 
     * @param id Primärschlüssel der Entity
     * @param lock <code>true</code>, um die Entity zu sperren
     * @return Gefundene Entity oder <code>null</code>
     */
    public T findById(ID id, boolean lock);

    /**
     * Liefert eine Liste aller Entitäten des DAO-Objekts.
     * @return Liste aller Entitäten des Datentyps
     */
    public List<T> findAll();

    /**
     * Persistiert die übergebene Instanz.
     * @param entity Zu persistierende Entity
     */
    public void persist(T entity);

    /**
     * Aktualisiert die übergebene Instanz und liefert das
     * aktualisierte (ggf. andere) Objekt zurück.
     * @param entity zu aktualisierende Instanz
     * @return das aktualisierte Objekt
     */
    public T update(T entity);

    /**
     * Löst die übergebene Entity vom Persistenz-Kontext.
     * @param entity Entity, die gelöst werden soll
     */
    public void detach(T entity);

    /**
     * Löscht die übergebene Entity.
     * @param entity Entity, die gelöscht werden soll
     */
    public void delete(T entity);

    /**
     * Schließt die intern gehaltene <tt>Session</tt>.
     */
    public void close();

    /**
     * Setzt den <code>EntityManager</code> für das DAO-Objekt
     * @param entityManager der neue <code>EntityManager</code>
     */
    public void setEntityManager(EntityManager entityManager);

    /**
     * Liefert den <code>EntityManager</code>, mit dem die
     * Datenbankabfragen durchgeführt werden.
     * @return der momentan aktive <code>EntityManager</code>
     */
    public EntityManager getEntityManager();
    
    /**
     * Setzt eine laufende Transaktion zurück.
     */
    public void rollback();

    /**
     * Beendet die aktuelle Transaktion.
     */
    public void commit();

    /**
     * Beginnt eine neue Transaktion.
     */
    public void beginTransaction();
}
