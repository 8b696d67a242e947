/*
 * Base for LocalStore objects: subclasses pass their own class and supply the key.
 */
package com.daltarix.cache;

public abstract class StoredObject<T> {
    public transient Class<T> entityClass;

    public StoredObject(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public abstract String getKey();
}
