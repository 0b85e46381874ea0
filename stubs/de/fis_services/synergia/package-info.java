/**
 * Stand-in for the SmartCheck device's SOAP API: the service interface and the request, response
 * and data types, with only the members the driver calls. JAXB binds their fields; the types get
 * a namespace of their own, apart from the operations' wrappers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSchema(namespace = "http://synergia.fis_services.de/types")
package de.fis_services.synergia;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchema;
