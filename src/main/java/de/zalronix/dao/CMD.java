package de.zalronix.dao;

/**
 * CMDs stellen ausführbare Befehle bereit. Sie können
 * unter Verwendung des {@link DAOFactory} ausgeführt
 * werden.
 *
 * @param <T> Rückgabetyp der Ausführung
 */
public interface CMD<T> {

    /**
     * Führt die vom Kommando kodierte Aktion aus.
     *
     * @param factory Factory, die die Daten aus dem
     * Persistenz-Backend besorgt oder eine
     * <code>EntityTransaction</code> beginnt.
     *
     * @return Ergebnisobjekt des Aufrufs
     */
    public T execute(DAOFactory factory);

}
