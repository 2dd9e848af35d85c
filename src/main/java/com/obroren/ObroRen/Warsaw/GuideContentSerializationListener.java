/*
 * Callback that receives an XmlSerializer and writes guide content into it.
 */
package com.obroren.ObroRen.Warsaw;

import org.xmlpull.v1.XmlSerializer;

public interface GuideContentSerializationListener {
	public void serializeContent(XmlSerializer xml);
}
