<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a portlet descriptor (dctm-portlet, PcmPortlet.getPortletDescriptorForDeploy) into the JSR-168 portlet
     element of a portlet application descriptor: the same elements in the portlet-app namespace. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/dctm-portlet">
    <portlet>
      <xsl:apply-templates select="*"/>
    </portlet>
  </xsl:template>

  <xsl:template match="*">
    <xsl:element name="{local-name()}" namespace="http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
