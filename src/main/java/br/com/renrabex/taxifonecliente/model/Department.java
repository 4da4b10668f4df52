package br.com.renrabex.taxifonecliente.model;

import java.util.ArrayList;
import java.util.List;

public class Department {

	public Long id;
	
	public String name;
	
	public List<String> costCenters = new ArrayList<String>();
	
	public Department() {
	}
	
	public Department(Long id) {
		this.id = id;
	}

	/**
	 * Departments are equal by id alone; name and cost centers are ignored. Both sides need a
	 * non-null id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		Department department = (Department) o;

		return id.equals(department.id);
	}

	/**
	 * Hashes only the id, matching equals.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
