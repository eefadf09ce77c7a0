<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="/Library Examples/common.xsl"/>
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="title" select="'none'"/>
  <xsl:template match="/page">
    <html><h1><xsl:value-of select="$title"/></h1><xsl:apply-templates select="item"/></html>
  </xsl:template>
</xsl:stylesheet>
