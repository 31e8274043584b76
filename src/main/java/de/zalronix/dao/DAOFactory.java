package de.zalronix.dao;

import java.io.Serializable;
import java.lang.reflect.Constructor;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * DAOFactory ist der gemeinsame Ausgangspunkt für alle DAOs.
 * Ihr liegt ein EntityManager zugrunde.
 */
public class DAOFactory {
    
	/**
	 * Logs through log4j, while the dbutil classes log through SLF4J.
	 */
	private static final Logger logger = Logger.getLogger(DAOFactory.class);

    /*
     * Der EntityManager, auf dem die DAOs erzeugt werden sollen...
     */
    protected EntityManager entityManager;

    /**
     * Erzeugt eine neue DAOFactory mit dem übergebenen
     * <code>EntityManager</code>.
     * @param em der <code>EntityManager</code> für die DAOs
     */
    public DAOFactory(EntityManager em) {
        // The factory does not own the lifecycle of the EntityManager; only commitAndClose and
        // executeAndClose close it.
        this.entityManager = em;
    }

    /**
     * Liefert einen DAO von der übergebenen Klasse auf
     * der Datenquelle der Factory. Es wird zuerst der
     * Konstruktor mit dem EntityManager-Parameter versucht,
     * anderenfalls wird der Konstruktor ohne Parameter
     * verwendet und der EntityManager danach gesetzt.
     * 
     * @param daoClazz Typ des gesuchten DAOs
     * @return das DAO oder <code>null</code>, wenn es nicht erzeugt werden konnte
     */
    public <T extends GenericDAO<?, ? extends Serializable>> T getDAO(Class<T> daoClazz) {
    	// Any exception from the EntityManager constructor, including one thrown inside it, falls
    	// through to the no-argument constructor.
    	try {
    		Constructor<T> xtor = daoClazz.getConstructor(EntityManager.class);
    		return xtor.newInstance(this.entityManager);
    	}
    	catch (Exception e) {
    		try {
    			Constructor<T> defaultConstructor = daoClazz.getConstructor();
    			T dao = defaultConstructor.newInstance();
    			// The no-argument path depends on setEntityManager to bind the DAO before it is
    			// used.
    			dao.setEntityManager(getEntityManager());
    			return dao;
    		}
    		catch (Exception ex) {
    			// The exception logged is the one from the first attempt; the second failure is
    			// dropped.
    			logger.fatal("Neither default constructor nor constructor with EntityManager found for DAOClass " + daoClazz, e);
    			// Callers must check for null, since no exception reaches them.
    			return null;
    		}
    	}
    }

    /**
     * Liefert den <code>EntityManager</code>, den die Factory hält.
     * @return Der <code>EntityManager</code> der DAOFactory
     */
    public EntityManager getEntityManager() {
        return this.entityManager;
    }

    /**
     * Führt den übergebenen <code>CMD</code> in einer neuen
     * Transaktion aus. Bei einer <code>RuntimeException</code>
     * wird die Transaktion zurückgerollt und die Exception
     * weitergeleitet.
     * @param cmd <code>CMD</code>, der ausgeführt werden soll
     * @return Das Ergebnis des <code>CMD</code>
     */
    public <T> T commit(CMD<T> cmd) {
        try {
            // begin() on an EntityManager that already has an active transaction throws, so commit
            // must not be nested within another commit on the same factory.
            this.entityManager.getTransaction().begin();
            T result = executeCommand(cmd);
            this.entityManager.getTransaction().commit();
            return result;
        }
        catch (RuntimeException e) {
            // A failure can leave the transaction inactive, for example when begin itself failed,
            // and rollback would throw then.
            if (this.entityManager.getTransaction().isActive()) {
                this.entityManager.getTransaction().rollback();
            }
            // Only RuntimeExceptions are handled here; checked exceptions cannot come out of
            // CMD.execute.
            throw e;
        }
    }

    /**
     * Führt den übergebenen <code>CMD</code> in einer neuen
     * Transaktion in einem <code>try..finally</code>-Block
     * aus, so daß der <code>EntityManager</code> nach dem
     * <code>CMD</code> geschlossen ist (Transaktion wie
     * {@link #commit(CMD)}).
     * @param cmd <code>CMD</code>, der ausgeführt werden soll
     * @return Das Ergebnis des <code>CMD</code>
     */
    public <T> T commitAndClose(CMD<T> cmd) {
        try {
            return commit(cmd);
        }
        finally {
            // The EntityManager is closed even after a failure, so the factory cannot be used
            // again afterwards.
            this.entityManager.close();
        }
    }

    /**
     * Führt den übergebenen <code>CMD</code> im
     * bestehenden Kontext aus; eine Transaktion wird nicht
     * gestartet und der <code>EntityManager</code> nicht
     * geschlossen.
     * @param cmd <code>CMD</code>, der ausgeführt werden soll
     * @return Ergebnis des <code>CMD</code>
     */
    public <T> T execute(CMD<T> cmd) {
        return executeCommand(cmd);
    }

    /**
     * Führt den übergebenen <code>CMD</code> auf dem
     * <code>EntityManager</code> im <code>try..finally</code>-
     * Block aus, so daß der <code>EntityManager</code>
     * geschlossen wird. Eine Transaktion wird nicht gestartet.
     *
     * @param cmd der auszuführende <code>CMD</code>
     * @return Ergebnis des <code>CMD</code>
     */
    public <T> T executeAndClose(CMD<T> cmd) {
        try {
            return executeCommand(cmd);
        }
        finally {
            this.entityManager.close();
        }
    }

    /**
     * Führt den übergebenen <code>CMD</code> aus und
     * übergibt ihm dabei die Factory.
     * @param cmd <code>CMD</code>, der ausgeführt werden soll
     * @return Das Ergebnis des <code>CMD</code>
     */
    protected <T> T executeCommand(CMD<T> cmd) {
        // The command gets this factory, so it can fetch DAOs bound to the same EntityManager.
        return cmd.execute(this);
    }
}
