chart object catalogue: empty (read by the chart engine)
