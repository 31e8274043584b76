/*
 * Moves configured entity properties out of the database row into files of a virtual file system,
 * and restores them on load. Hibernate calls onSave, onLoad and onDelete, and each wraps its file
 * work in an InterceptorAction. Each then passes that action to handle, which runs it for every
 * property of the entity that is listed for its class in entityMap. File paths combine pathPrefix,
 * the current tenant's unit, the entity's simple class name, the property name and the id. setVfs
 * must be called before an intercepted entity is handled.
 */
package de.zalronix.dao.interceptor;

import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.contex.execution.ctx.Tenant;
import de.zalronix.vfs.IVirtualFileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VFS persistence interceptor allows to define properties of entities that 
 * should be persisted in the underlying virtual filesystem. This can be useful 
 * for properties that contain complex objects or Blobs that don't have to be 
 * queryable. This can be activated by configuration.
 * 
 * When an entity is removed the files of the configured properties are deleted.
 * When an entity is saved the configured properties are written to the VFS
 * (thus overwriting the old versions). When an entity is loaded the configured 
 * properties are retrieved from the VFS again.
 * 
 * For path creation the simple name of the entity class as well as the name 
 * of the property and the entity primary key are used for each property.
 */
public class GenericHibernateVFSInterceptor extends EmptyInterceptor {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(GenericHibernateVFSInterceptor.class);
	
	/**
	 * Keys are fully qualified entity class names and values are the property names kept in the
	 * VFS. The map starts empty, so nothing is intercepted until setEntityMap is called.
	 */
	private Map<String, Set<String>> entityMap = Collections.emptyMap();
	private String pathPrefix = "vfsswap";
	private IVirtualFileSystem vfs;

	@Override
	public void onDelete(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {
		LOGGER.trace("GenericHibernateVFSInterceptor.onDelete({})", id);
		InterceptorAction action = new InterceptorAction() {
			public void perform(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types, int propertyIndex) throws IOException {
				String path = buildPropertyPath(entity, propertyNames[propertyIndex], id);
				LOGGER.debug("Deleting state of property [{}] for entity [{}] with id [{}] from file [{}]", 
						new Object[]{ propertyNames[propertyIndex], entity.getClass().getName(), id, path });
				vfs.deleteFile(path);
			}
		};
		handle(action, entity, id, state, propertyNames, types);
	}

	@Override
	public boolean onLoad(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {
		LOGGER.trace("GenericHibernateVFSInterceptor.onLoad({})", id);
		InterceptorAction action = new InterceptorAction() {
			public void perform(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types, int propertyIndex) throws IOException, ClassNotFoundException {
				String path = buildPropertyPath(entity, propertyNames[propertyIndex], id);
				InputStream in = vfs.openFile(path, true);
				try {
					// A value is read from the file only when a file exists and the loaded slot is
					// still null, so a non-null column value is never overwritten.
					if( in != null && state[propertyIndex] == null ) {
						LOGGER.debug("Loading state of property [{}] for entity [{}] with id [{}] from file [{}]", 
								new Object[]{ propertyNames[propertyIndex], entity.getClass().getName(), id, path });
						ObjectInputStream objectIn = new ObjectInputStream( in );
						// Replacing the element in the state array is how Hibernate receives the
						// restored value.
						state[propertyIndex] = objectIn.readObject();
					}
					else {
						// This branch covers both a missing file and a non-null loaded value; in
						// either case the property keeps what the row held.
						LOGGER.warn("No file found for path [{}] or state of property [{}] is not null.", path, propertyNames[propertyIndex]);
					}
				}
				finally {
					// closeQuietly accepts null, so a missing file needs no extra check here.
					IOUtils.closeQuietly(in);
				}
			}
		};
		return handle(action, entity, id, state, propertyNames, types);
	}
		
	@Override
	public boolean onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {
		LOGGER.trace("GenericHibernateVFSInterceptor.onSave({})", id);
		InterceptorAction action = new InterceptorAction() {
			public void perform(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types, int propertyIndex) throws IOException {
				String directory = buildDirectoryPath(entity);
				String path = buildPath(directory, propertyNames[propertyIndex], id);
				LOGGER.debug("Writing state of property [{}] of entity [{}] with id [{}] to file [{}]", 
						new Object[]{ propertyNames[propertyIndex], entity.getClass().getName(), id, path });
				// The value is serialized with Java serialization in memory before anything
				// touches the VFS. If the value is not Serializable, the resulting IOException is
				// logged by handle, and the slot is not cleared, so the value stays in the row.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream objectOut = new ObjectOutputStream( baos );
				objectOut.writeObject( state[propertyIndex] );
				objectOut.close();
				vfs.createDirectories(directory);
				vfs.createFile(path, new ByteArrayInputStream(baos.toByteArray()), true);
				// Clearing the slot keeps the value out of the database row; onLoad later fills it
				// in again from the file.
				state[propertyIndex] = null;
			}
		};
		return handle(action, entity, id, state, propertyNames, types);
	}

	private boolean shouldIntercept(Object entity) {
		// Matching is by exact class name, so a class whose runtime name is not a key, such as a
		// subclass, is not intercepted.
		return entityMap.containsKey(entity.getClass().getName());
	}

	private Set<String> getPropertyNames(Object entity) {
		Set<String> propertyNames = entityMap.get(entity.getClass().getName());
		if( propertyNames == null ) {
			propertyNames = Collections.emptySet();
		}
		return propertyNames;
	}
	
	/**
	 * Returns true whenever the entity's class is configured, even if no property matched or an
	 * action failed; for onSave and onLoad this tells Hibernate the state may have changed. j
	 * counts matched properties so the loop stops once all configured ones are handled. For
	 * example, with configured {data} and names [id, data, name], it stops after index 1. A
	 * failing property is logged and the loop moves on to the next.
	 */
	private boolean handle(InterceptorAction action, Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		if(shouldIntercept(entity)) {
			LOGGER.debug("Intercepting action for entity [{}] with id [{}]", entity.getClass(), id);
			Set<String> properties = getPropertyNames(entity);
			for(int i = 0, j = 0; i < propertyNames.length && j < properties.size(); i++ ) {
				if( properties.contains(propertyNames[i] ) ) {
					try {
						action.perform(entity, id, state, propertyNames, types, i);
					} 
					catch (ClassNotFoundException e) {
						LOGGER.error("Cannot intercept property [{}] for entity [{}] with id [{}]!", new Object[]{propertyNames[i], entity.getClass(), id, e });
					}
					catch (IOException e) {
						LOGGER.error("Cannot intercept property [{}] for entity [{}] with id [{}]!", new Object[]{propertyNames[i], entity.getClass(), id, e });						
					}
					j++;
				}
			}
			return true;
		}
		return false;
	}

	private String buildDirectoryPath(Object entity) {
		Tenant tenant = ExecutionContextHolder.get().getTenant();
		String unit = tenant != null ? tenant.getUnit() : Tenant.DEFAULT_UNIT;
		String className = entity.getClass().getSimpleName();
		// For example, unit "a", entity class com.x.Document, property "data" and id 42 give
		// "vfsswap/a/Document/data_42" with the default prefix. Without a tenant,
		// Tenant.DEFAULT_UNIT is used as the unit.
		return pathPrefix + "/" + unit + "/" + className;
	}

	private String buildPropertyPath(Object entity, String propertyName, Serializable id) {
		return buildPath(buildDirectoryPath(entity), propertyName, id);
	}

	private String buildPath(String directory, String propertyName, Serializable id) {
		return directory + "/" + propertyName +"_" + id.toString();
	}
	
	/**
	 * Simple interface to assist in the resolution of the action (loading, saving or deleting).
	 */
	private interface InterceptorAction {
		/**
		 * propertyIndex points into both state and propertyNames.
		 */
		public void perform(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types, int propertyIndex) throws IOException, ClassNotFoundException;
	}
	
	/**
	 * Keys must match Class.getName() of the entity, not its simple name.
	 */
	public void setEntityMap(Map<String, Set<String>> entityMap) {
		this.entityMap = entityMap;
	}

	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

	public void setVfs(IVirtualFileSystem vfs) {
		this.vfs = vfs;
	}
	
	
}
