package br.com.renrabex.taxifonecliente.remote.model;

/**
 * One row of the config's price_table JSON: the fares in band 1 and band 2 for a whole number of km.
 */
public class PriceTableItem {

	public long km;

	public double b1;

	public double b2;
}
