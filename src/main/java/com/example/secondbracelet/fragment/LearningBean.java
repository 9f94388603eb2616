/*
 * Holds one word entry: id, English word, Chinese meaning, phonetic symbol, and a reference plus a
 * file name for each of the thumbnail, the full image and the audio. A bean is made either with
 * the no-arg constructor and setters or through the nested Builder, whose chained setters collect
 * values that build copies into a new bean. The fields are public as well as reachable through
 * getters and setters. The choice flag is the field the adapter changes while rows are shown, from
 * its checkbox.
 */
package com.example.secondbracelet.fragment;

public class LearningBean {
	/**是否已被选中*/
	public boolean choice;
	public int id;
	public String engWord;
	public String chsMeans;
	public String symbol;
	/**word image thumb rid */
	public String thumb_ref;
	/** word image thumb file name */
	public String thumb_fn;
	/**wordimage rid*/
	public String org_ref;
	/**wordimage file name*/
	public String org_fn;
	/**word audio rid */
	public String sound_ref;
	/**word audio file name */
	public String sound_fn;
	
	/**
	 * Copies every builder field; since they are primitives and Strings, later builder changes do
	 * not reach a built bean.
	 */
	public LearningBean(Builder builder) {
		choice = builder.choice;
		id = builder.id;
		engWord = builder.engWord;
		chsMeans = builder.chsMeans;
		symbol = builder.symbol;
		thumb_ref = builder.thumb_ref;
		thumb_fn = builder.thumb_fn;
		org_ref = builder.org_ref;
		org_fn = builder.org_fn;
		sound_ref = builder.sound_ref;
		sound_fn = builder.sound_fn;
	}
	

	/**
	 * Each setter returns this so calls chain; any field never set stays false, 0 or null.
	 */
	public static class Builder{
		public boolean choice;
		public int id;
		public String engWord;
		public String chsMeans;
		public String symbol;
		public String thumb_ref;
		public String thumb_fn;
		public String org_ref;
		public String org_fn;
		public String sound_ref;
		public String sound_fn;
		
		public Builder setChoice(boolean choice) {
			this.choice = choice;
			return this;
		}
		public Builder setId(int id) {
			this.id = id;
			return this;
		}
		public Builder setEngWord(String engWord) {
			this.engWord = engWord;
			return this;
		}
		public Builder setChsMeans(String chsMeans) {
			this.chsMeans = chsMeans;
			return this;
		}
		public Builder setSymbol(String symbol) {
			this.symbol = symbol;
			return this;
		}
		public Builder setThumb_ref(String thumb_ref) {
			this.thumb_ref = thumb_ref;
			return this;
		}
		public Builder setThumb_fn(String thumb_fn) {
			this.thumb_fn = thumb_fn;
			return this;
		}
		public Builder setOrg_ref(String org_ref) {
			this.org_ref = org_ref;
			return this;
		}
		public Builder setOrg_fn(String org_fn) {
			this.org_fn = org_fn;
			return this;
		}
		public Builder setSound_ref(String sound_ref) {
			this.sound_ref = sound_ref;
			return this;
		}
		public Builder setSound_fn(String sound_fn) {
			this.sound_fn = sound_fn;
			return this;
		}
		
		/**
		 * Can be called repeatedly; each call gives a new bean holding the builder's current
		 * values.
		 */
		public LearningBean build(){
			return new LearningBean(this);
		}
	}
	
	
	/**
	 * Leaves every field at its default: false, 0 or null.
	 */
	public LearningBean() {
	}
	/**
	 * Read by the adapter for each row's checkbox and when counting chosen rows.
	 */
	public boolean isChoice() {
		return choice;
	}


	public void setChoice(boolean choice) {
		this.choice = choice;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getEngWord() {
		return engWord;
	}


	public void setEngWord(String engWord) {
		this.engWord = engWord;
	}


	public String getChsMeans() {
		return chsMeans;
	}


	public void setChsMeans(String chsMeans) {
		this.chsMeans = chsMeans;
	}


	public String getSymbol() {
		return symbol;
	}


	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}


	public String getThumb_ref() {
		return thumb_ref;
	}


	public void setThumb_ref(String thumb_ref) {
		this.thumb_ref = thumb_ref;
	}


	public String getThumb_fn() {
		return thumb_fn;
	}


	public void setThumb_fn(String thumb_fn) {
		this.thumb_fn = thumb_fn;
	}


	public String getOrg_ref() {
		return org_ref;
	}


	public void setOrg_ref(String org_ref) {
		this.org_ref = org_ref;
	}


	public String getOrg_fn() {
		return org_fn;
	}


	public void setOrg_fn(String org_fn) {
		this.org_fn = org_fn;
	}


	public String getSound_ref() {
		return sound_ref;
	}


	public void setSound_ref(String sound_ref) {
		this.sound_ref = sound_ref;
	}


	public String getSound_fn() {
		return sound_fn;
	}


	public void setSound_fn(String sound_fn) {
		this.sound_fn = sound_fn;
	}


	@Override
	public String toString() {
		// Lists every field in declaration order.
		return "LearningBean [choice=" + choice + ", id=" + id + ", engWord="
				+ engWord + ", chsMeans=" + chsMeans + ", symbol=" + symbol
				+ ", thumb_ref=" + thumb_ref + ", thumb_fn=" + thumb_fn
				+ ", org_ref=" + org_ref + ", org_fn=" + org_fn
				+ ", sound_ref=" + sound_ref + ", sound_fn=" + sound_fn + "]";
	}
}
