/*
 * Turns a JSON array of company records into Company objects. Each company carries its optional
 * extra fields with their option lists, its own cost centers, and a tree of units whose
 * departments hold their own cost centers. parseCompanies is the only code that fills this nested
 * structure, and the isShow methods then read it to tell callers which optional parts have
 * content. Every list starts empty rather than null, so callers can iterate even when the JSON
 * leaves a section out.
 */
package br.com.renrabex.taxifonecliente.model;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.JsonUtils;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Company {
	private String id;
	private String name;
	private String extra1;
	private List<String> extra1List = new ArrayList<String>();
	private String extra2;
	private List<String> extra2List = new ArrayList<String>();
	/**
	 * Package-private so parseCompanies can add to it directly; setCostCenters replaces the list
	 * object itself rather than its contents.
	 */
	List<String> costCenters = new ArrayList<String>();
	private List<Unit> units = new ArrayList<Unit>();
	
	/**
	 * Null or empty input gives an empty list. Records are appended one at a time, so when one
	 * throws, the exception is logged and the companies parsed before it are returned, while the
	 * failing one and all after it are dropped. A record can throw on a malformed array, or on a
	 * unit or department without "id" or "nome". Example: with three records where the second has
	 * a unit without "id", the result holds only the first.
	 */
	public static List<Company> parseCompanies(String serializedCompanies){
		List<Company> companies;
		if(serializedCompanies == null || serializedCompanies.length() == 0){
			companies = new ArrayList<Company>();
		} else {
			companies = new ArrayList<Company>();
			try {
				JSONArray companiesArray = new JSONArray(serializedCompanies);
				for (int i = 0; i < companiesArray.length(); i++) {
					JSONObject companyObj = companiesArray.getJSONObject(i);
					Company company = new Company();
					company.setId(JsonUtils.getString(companyObj, "id"));
					company.setName(JsonUtils.getString(companyObj,"nome"));
					//extra 1
					company.setExtra1(JsonUtils.getString(companyObj, "extra1"));
					// The key must be present and not JSON null; otherwise the company keeps the
					// empty list it was built with.
					if (companyObj.has("extra1List")
							&& !companyObj.isNull("extra1List")) {
						JSONArray array = companyObj.getJSONArray("extra1List");
						// Replaces the initial list rather than appending to it.
						company.extra1List = new ArrayList<String>();
						for (int j = 0; j < array.length(); j++) {
							company.extra1List.add(array.getString(j));
						}
					}
					//extra 2
					company.setExtra2(JsonUtils.getString(companyObj, "extra2"));
					if (companyObj.has("extra2List")
							&& !companyObj.isNull("extra2List")) {
						JSONArray array = companyObj.getJSONArray("extra2List");
						company.extra2List = new ArrayList<String>();
						for (int j = 0; j < array.length(); j++) {
							company.extra2List.add(array.getString(j));
						}
					}
					
					//centros de custo
					JSONArray costCenterArray = JsonUtils.getJSONArray(companyObj, "centrosDeCusto");
					// A null here means no usable array, and the company keeps its empty
					// cost-center list.
					if(costCenterArray != null){
						for(int j = 0; j < costCenterArray.length() ; j++){
							company.costCenters.add(costCenterArray.getString(j));
						}
					}
					
					if (companyObj.has("unidades") && !companyObj.isNull("unidades")) {
						JSONArray unitsArray = companyObj.getJSONArray("unidades");
						for (int j = 0; j < unitsArray.length(); j++) {
							JSONObject unitObject = unitsArray.getJSONObject(j);
							Unit unit = new Unit();
							// Unlike the JsonUtils lookups above, getLong and getString throw when
							// the key is missing, so every unit and department must have both
							// fields.
							unit.id = unitObject.getLong("id");
							unit.name = unitObject.getString("nome");
							
							// departamentos
							if (unitObject.has("departamentos") && !unitObject.isNull("departamentos")) {
								JSONArray departmentsArray = unitObject.getJSONArray("departamentos");
								for (int k = 0; k < departmentsArray.length(); k++) {
									JSONObject departmentObject = departmentsArray.getJSONObject(k);
									Department department = new Department();
									department.id = departmentObject.getLong("id");
									department.name = departmentObject.getString("nome");
									
									// Reuses the company-level variable; the company's own cost
									// centers were already copied, so overwriting it loses
									// nothing.
									costCenterArray = JsonUtils.getJSONArray(departmentObject, "centrosDeCusto");
									if(costCenterArray != null){
										for(int l = 0; l < costCenterArray.length() ; l++){
											department.costCenters.add(costCenterArray.getString(l));
										}
									}
									
									unit.departments.add(department);
								}
							}
							company.units.add(unit);
						}
					}
					
					companies.add(company);
				}
			}catch (Exception e){
				Log.e(LogUtil.getTag(Company.class), "erro ao desserializar empresas", e);
			}
		}
		return companies;
	}

	/**
	 * True when extra1 has text; null and "" both count as absent, whatever extra1List holds.
	 */
	public boolean isShowExtra1() {
		return !StringUtils.isNullOrEmpty(extra1);
	}
	
	public boolean isShowExtra2() {
		return !StringUtils.isNullOrEmpty(extra2);
	}
	
	/**
	 * Looks only at the units, not at whether they have departments.
	 */
	public boolean isShowUnits() {
		return units.size() > 0;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public List<String> getCostCenters() {
		return costCenters;
	}

	public void setCostCenters(List<String> costCenters) {
		this.costCenters = costCenters;
	}

	public List<String> getExtra1List() {
		return extra1List;
	}

	public List<String> getExtra2List() {
		return extra2List;
	}

	public List<Unit> getUnits() {
		return units;
	}
	
}
