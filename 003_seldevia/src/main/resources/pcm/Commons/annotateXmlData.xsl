<?xml version="1.0" encoding="UTF-8"?>
<!-- Annotates new topic content made by processCreateNew.xsl (PcmUtil.generateDefaultXML with annotate): in its
     plainest form it copies the content unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
