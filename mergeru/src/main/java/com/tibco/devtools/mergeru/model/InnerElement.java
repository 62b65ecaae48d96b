/*
 * Wraps JDOM elements with a name taken from a caller-chosen attribute and a parsed "version"
 * attribute. merge keeps, for each name, only the highest version, with ties kept as the earlier
 * entry.
 */
package com.tibco.devtools.mergeru.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class InnerElement {
	
	private String elementName;
	private Version version;
	public Element element;
	
	public InnerElement(Element element, String nameFlag){
		this.element = element;
		this.elementName = element.getAttributeValue(nameFlag);
		version = Version.create(element.getAttributeValue("version"));
	}
	
	public static List<InnerElement> merge(List<InnerElement> imports){
		List<InnerElement> result = new ArrayList<InnerElement>();
		for (InnerElement aInnerElement : imports) {
			boolean includeIt = true;
			for (InnerElement each : result) {
				//higher version
				if(aInnerElement.compareTo(each)>0){
					// Removing inside the for-each is safe only because break follows at once; the
					// newer entry is then appended at the end, not in the old slot.
					result.remove(each);
					break;
				}
				//lower version
				else if(aInnerElement.compareTo(each)<0) {
					// An equal version also lands here, so two "1.0" entries leave only the first.
					includeIt = false;
					break;
				}
			}
			if(includeIt){
				result.add(aInnerElement);
			}
		}
		return result;
	}
	
	// 0 when the names differ; for the same name an equal version counts as lower
	public int compareTo(InnerElement o){
		if(this.elementName.equals(o.elementName)){
			return this.version.compareTo(o.version)>0?1:-1;
		}
		else {
			return 0;
		}
	}

}
