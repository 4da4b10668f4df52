/*
 * Holds a company unit and its departments; two units are equal when their ids match, whatever
 * their names or departments.
 */
package br.com.renrabex.taxifonecliente.model;

import java.util.ArrayList;
import java.util.List;

public class Unit {

	public Long id;
	
	public String name;
	
	public List<Department> departments = new ArrayList<Department>();
	
	public Unit() {
	}
	
	public Unit(Long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		Unit unit = (Unit) o;

		// Both equals and hashCode dereference id, so a Unit needs a non-null id before it is
		// compared or put in a hash set or map.
		return id.equals(unit.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
