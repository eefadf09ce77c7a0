<?xml version="1.0" encoding="UTF-8"?>
<!-- Merges one portlet (the document at $resolverPrefix, a filtered portlet descriptor) into a portlet application
     descriptor (PcmDeploymentTarget): a portlet of the same portlet-name is replaced, else it is added after the
     other portlets. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:p="http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:param name="resolverPrefix" select="'/portlet-resolver/'"/>

  <xsl:variable name="portlet" select="document($resolverPrefix)/p:portlet"/>
  <xsl:variable name="name" select="normalize-space($portlet/p:portlet-name)"/>

  <xsl:template match="/p:portlet-app">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:copy-of select="p:portlet[normalize-space(p:portlet-name) != $name]"/>
      <xsl:copy-of select="$portlet"/>
      <xsl:copy-of select="*[not(self::p:portlet)]"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
