<?xml version="1.0" encoding="UTF-8"?>
<!-- Fills the .portlet template (beaDotPortletFileTemplate.xml) with the portlet (the document at $resolverPrefix, a
     filtered portlet descriptor, BeaDeploymentHandler): its name as portlet name and definition label, its
     portlet-info title (else its display name, else its name) as title. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:p="http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd"
                xmlns:netuix="http://www.bea.com/servers/netuix/xsd/controls/netuix/1.0.0">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:param name="resolverPrefix" select="'/portlet-resolver/'"/>

  <xsl:variable name="portlet" select="document($resolverPrefix)/p:portlet"/>
  <xsl:variable name="name" select="normalize-space($portlet/p:portlet-name)"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="netuix:javaPortlet">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:attribute name="definitionLabel"><xsl:value-of select="$name"/></xsl:attribute>
      <xsl:attribute name="portletName"><xsl:value-of select="$name"/></xsl:attribute>
      <xsl:attribute name="title">
        <xsl:choose>
          <xsl:when test="normalize-space($portlet/p:portlet-info/p:title) != ''">
            <xsl:value-of select="normalize-space($portlet/p:portlet-info/p:title)"/>
          </xsl:when>
          <xsl:when test="normalize-space($portlet/p:display-name[1]) != ''">
            <xsl:value-of select="normalize-space($portlet/p:display-name[1])"/>
          </xsl:when>
          <xsl:otherwise><xsl:value-of select="$name"/></xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
