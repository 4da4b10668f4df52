/*
 * Reads the agenda list, one AgendaItem per <taxi> entry, beside the inherited status fields.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer of agenda and history: the <taxi> entries of <agenda>.
 */
@Root(strict=false)
public class TaxiAgendaResponse extends GenericResponse {

	/**
	 * Optional, so an answer without <agenda> leaves the list null rather than empty; callers must
	 * check for null.
	 */
	@ElementList(name="agenda", entry="taxi", required=false)
	private List<AgendaItem> agendaItems;

	public TaxiAgendaResponse(){}

	public List<AgendaItem> getAgendaItems() {
		return agendaItems;
	}

	public void setAgendaItems(List<AgendaItem> agendaItems) {
		this.agendaItems = agendaItems;
	}
}
