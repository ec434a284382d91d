<?xml version="1.0" encoding="UTF-8"?>
<!-- Example service demo.CalcService: sums the items of its input and answers the total and each
     item times the factor. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/Input">
    <xsl:variable name="request" select="Body/*[1]"/>
    <xsl:variable name="factor" select="$request/*[local-name() = 'factor']"/>
    <Output>
      <Body>
        <SumResult>
          <total><xsl:value-of select="sum($request/*[local-name() = 'item'])"/></total>
          <xsl:for-each select="$request/*[local-name() = 'item']">
            <value><xsl:value-of select=". * $factor"/></value>
          </xsl:for-each>
        </SumResult>
      </Body>
    </Output>
  </xsl:template>
</xsl:stylesheet>
