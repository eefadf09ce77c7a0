<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="blueprint-component/labelsXSL"/>
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="title" select="'none'"/>
  <xsl:template match="/content">
    <page title="{$title}"><xsl:call-template name="error-label"/>|<xsl:value-of select="text"/></page>
  </xsl:template>
</xsl:stylesheet>
