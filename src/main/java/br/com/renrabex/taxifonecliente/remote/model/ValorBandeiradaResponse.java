/*
 * Reads the fare lookup answer: two yes/no flags as text and six boxed amounts, in a plain set and
 * a moto set, each with a base fare and two per-km rates. The class does not extend
 * GenericResponse, so it has no status, error or msg.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Base fare and per-km rates of a city, from the fare lookup. erro and tem_cadastro are "1" for yes.
 */
@Root(strict=false)
public class ValorBandeiradaResponse implements Serializable {

	/**
	 * Kept as text. isErro tests it, and null or any value other than "1" gives false.
	 */
	@Element(name="erro", required=false)
	private String erro;

	@Element(name="tem_cadastro", required=false)
	private String temCadastro;

	/**
	 * Double rather than double, so a missing element stays null; unboxing it unchecked throws
	 * NullPointerException.
	 */
	@Element(name="valor_bandeirada", required=false)
	private Double valorBandeirada;

	@Element(name="valor_km_b1", required=false)
	private Double valorKmB1;

	@Element(name="valor_km_b2", required=false)
	private Double valorKmB2;

	@Element(name="valor_moto_bandeirada", required=false)
	private Double valorMotoBandeirada;

	@Element(name="valor_moto_km_b1", required=false)
	private Double valorMotoKmB1;

	@Element(name="valor_moto_km_b2", required=false)
	private Double valorMotoKmB2;

	public ValorBandeiradaResponse(){}

	public boolean isErro() {
		// Constant first, so a null erro gives false instead of throwing.
		return "1".equals(erro);
	}

	public boolean temCadastro() {
		return "1".equals(temCadastro);
	}

	public Double getValorBandeirada() {
		return valorBandeirada;
	}

	public Double getValorKmB1() {
		return valorKmB1;
	}

	public Double getValorKmB2() {
		return valorKmB2;
	}

	public Double getValorMotoBandeirada() {
		return valorMotoBandeirada;
	}

	public Double getValorMotoKmB1() {
		return valorMotoKmB1;
	}

	public Double getValorMotoKmB2() {
		return valorMotoKmB2;
	}
}
