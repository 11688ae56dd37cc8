// Stand-in for the back end's design object reference handed to design guidance.
package com.torneno.fullobjectdependency.calculator;

import java.util.Objects;

import javax.xml.namespace.QName;

public final class UuidAndTypeQName {
    private final QName typeQName;
    private final String uuid;

    public UuidAndTypeQName(QName typeQName, String uuid) {
        this.typeQName = typeQName;
        this.uuid = uuid;
    }

    public QName getTypeQName() {
        return typeQName;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UuidAndTypeQName that = (UuidAndTypeQName) o;
        return Objects.equals(typeQName, that.typeQName) && Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeQName, uuid);
    }
}
